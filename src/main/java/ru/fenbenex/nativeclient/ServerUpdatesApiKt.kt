/*
 * Shared server-update constants: the endpoint path, the busy and terminal phase sets, the 32-hex
 * token pattern, the ZIP size limit, and job-id matching.
 */
@file:JvmName("ServerUpdatesApiKt")

package ru.fenbenex.nativeclient

internal const val SERVER_UPDATE_API = "/api/admin/server-updates"

internal val SERVER_UPDATE_BUSY_PHASES = setOf("queued", "checking", "backing_up", "restarting", "rolling_back")
internal val SERVER_UPDATE_TERMINAL_PHASES = setOf("success", "failed", "rolled_back", "rollback_failed")

internal val UPDATE_TOKEN = Regex("[0-9a-f]{32}")
/**
 * 100 MiB equals 104,857,600 bytes, which is the upper bound checked in upload.
 */
internal const val SERVER_ZIP_LIMIT = 100L * 1024L * 1024L

// With a known job id only that job matches; otherwise any non-blank id other than the baseline does.
internal fun serverUpdateMatchesJob(expected: String, baseline: String, observed: String): Boolean =
    if (expected.isNotBlank()) observed == expected else observed.isNotBlank() && observed != baseline
