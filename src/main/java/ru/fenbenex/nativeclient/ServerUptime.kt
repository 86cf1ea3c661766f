/*
 * Reads app_uptime_seconds from the server status metrics, returning -1 when metrics or the field
 * is absent.
 */
package ru.fenbenex.nativeclient

suspend fun EliModel.fetchAppUptimeSeconds(): Long {
    val status = api.request("/api/admin/server", timeoutSeconds = 7)
    val metrics = status.optJSONObject("metrics")
    return metrics?.optLong("app_uptime_seconds", -1L) ?: -1L
}
