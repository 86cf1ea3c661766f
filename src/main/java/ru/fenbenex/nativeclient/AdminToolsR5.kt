/*
 * Rolls back a server update: it sends the rollback confirmation from the loaded data, then polls
 * update status until the operation phase settles. It writes the success text, refreshed history
 * or an error message into shared Compose states, and always clears busy and closes the
 * expected-restart window.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

private suspend fun rollbackServerUpdate(
    model: EliModel,
    data: MutableState<JSONObject>,
    completed: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Opened before the request because the rollback restarts the service, so its dropped
    // connections are expected; the finally block always closes it.
    model.beginExpectedRestart()
    try {
        try {
            val api = model.api
            // If data lacks a rollback object or its confirmation string, this throws, and the
            // outer catch turns that into the error text.
            val body = json("confirmation" to data.value.getJSONObject("rollback").getString("confirmation"))
            api.request("/api/admin/server-updates/rollback", body)
            // Poll the update status until the rollback finishes or fails; failed polls are retried.
            withTimeout(15 * 60_000L) {
                while (true) {
                    delay(2_000)
                    // Cancellation is rethrown so the coroutine still stops; any other poll
                    // failure, such as the service being down mid-restart, just waits for the next
                    // tick.
                    val operation = try {
                        model.api.request("/api/admin/server-updates") as JSONObject
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        continue
                    }
                    // A missing operation or phase gives null, which matches no branch, so polling
                    // goes on.
                    when (operation.optJSONObject("operation")?.optString("phase")) {
                        "rolled_back" -> return@withTimeout
                        "failed", "rollback_failed" -> throw IOException("Откат не завершён. Проверьте состояние службы")
                    }
                }
            }
            completed.value = "Откат завершён. Предыдущая версия сервера восстановлена."
            // Cleared first so stale rollback data is not kept if fetching the history fails.
            data.value = JSONObject()
            try {
                val history = model.api.request("/api/admin/server-updates/history") as JSONObject
                data.value = history
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        } catch (error: CancellationException) {
            throw error
        } catch (failure: Exception) {
            error.value = userFacingError(failure)
        }
    } finally {
        busy.value = false
        model.endExpectedRestart()
    }
}
