/*
 * Runs seven diagnostics one after another, publishing each result as it arrives, then sets a
 * completion notice.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun EliModel.runDiagnostics(results: MutableState<Map<String, JSONObject>>, notice: MutableState<String>) {
    listOf("system", "disk", "cpu", "ffmpeg", "video", "http", "network").forEach { test ->
        val result = try {
            if (test == "network") {
                // Only the network test runs locally, not on the server.
                nativeNetworkTest(this)
            } else {
                // A missing result object yields an empty JSONObject.
                api.request("/api/admin/tests/run", json("test" to test)).optJSONObject("result") ?: JSONObject()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Other failures become error entries, so later tests still run.
            json("status" to "error", "message" to e.message)
        }
        // Assigns a new map so the state registers the change.
        results.value = results.value + (test to result)
    }
    notice.value = "Диагностика завершена"
}
