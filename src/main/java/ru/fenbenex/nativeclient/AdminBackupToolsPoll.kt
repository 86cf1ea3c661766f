/*
 * Waits out a server backup job by fetching its status repeatedly, returning the job object once
 * ready.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import kotlinx.coroutines.delay
import org.json.JSONObject

// Polls the backup job every two seconds until it is ready (or cancelled)
internal suspend fun adminBackupToolsPoll(model: EliModel, id: String): JSONObject {
    // The first request waits too, giving the job time to start.
    delay(2000L)
    while (true) {
        val result = model.api.request("/api/admin/backups/$id")
        when (result.optString("status")) {
            "ready" -> return result
            "running" -> delay(2000L)
            // Cancelled from the panel (adminBackupToolsCancel): the wait ends quietly, not as a failure.
            "cancelled" -> throw java.util.concurrent.CancellationException("Копия отменена")
            else -> throw IOException("Не удалось создать резервную копию")
        }
    }
}
