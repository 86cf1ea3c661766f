/*
 * Queues serious client failures as a JSON array under the "pending" preference and uploads them
 * later on the given scope. capture filters, throttles and appends incidents tagged with the
 * current user, and the crash handler routes every uncaught throwable through it. flush sends only
 * incidents owned by that user or by nobody, deleting each by id once its request returns.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Сохраняет серьёзные сбои клиента в локальную очередь и отправляет их на сервер
 * от имени текущего пользователя.
 */
class NativeIncidents(
  context: Context,
  private val api: EliApi,
  private val scope: CoroutineScope,
) {
  private val prefs = context.getSharedPreferences("eli_incidents", Context.MODE_PRIVATE)
  /**
   * Maps an incident signature to when it was last recorded; pruned only after it passes 64
   * entries.
   */
  private val recent = mutableMapOf<String, Long>()
  private var flushing = false
  /**
   * Deadline on the elapsedRealtime clock; zero lets the first flush run at once.
   */
  private var nextFlushAt = 0L

  private fun queue(): List<JSONObject> {
    // A missing or unreadable stored queue counts as empty rather than failing capture or flush.
    val raw = runCatching { JSONArray(prefs.getString("pending", "[]")) }.getOrDefault(JSONArray())
    return objects(raw)
  }

  @Synchronized
  fun capture(error: Throwable, crash: Boolean = false) {
    if (!crash && !seriousClientFailure(error)) return
    val payload = incidentPayload(error, "1.0.33", Build.VERSION.SDK_INT)
    // E.g. "ApiException" + "GET /auth" + 503 gives "ApiExceptionGET /auth503"; a missing status
    // adds 0.
    val signature = payload.optString("exception") + payload.optString("operation") + payload.optInt("status")
    val now = System.currentTimeMillis()
    // Одинаковые некритичные сбои записываются не чаще раза в пять минут.
    if (!crash && now - (recent[signature] ?: 0L) < 300_000L) return
    recent[signature] = now
    if (recent.size > 64) recent.entries.removeAll { now - it.value > 300_000L }
    payload.put("owner", api.vault["logged_in_user"].orEmpty())
    // Keeps the newest 30, and commit writes synchronously so a crash-time incident is stored
    // before the process ends.
    val items = (queue() + payload).takeLast(30)
    prefs.edit().putString("pending", JSONArray(items).toString()).commit()
  }

  fun installCrashHandler() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching { capture(error, crash = true) }
      // The earlier handler still runs even if capture throws.
      previous?.uncaughtException(thread, error)
    }
  }

  fun flush() {
    scope.launch {
      if (flushing || SystemClock.elapsedRealtime() < nextFlushAt) return@launch
      val owner = api.vault["logged_in_user"] ?: return@launch
      flushing = true
      try {
        val pending = synchronized(this@NativeIncidents) {
          queue().filter { it.optString("owner").let { value -> value.isBlank() || value == owner } }
        }
        for (payload in pending) {
          // Stops when the user changes mid-loop so later incidents aren't sent for another
          // account.
          if (api.vault["logged_in_user"] != owner) break
          // Copies the payload so owner leaves the request body but stays on the queued entry.
          val send = JSONObject(payload.toString()).apply { remove("owner") }
          api.request("/api/client/errors", send)
          synchronized(this@NativeIncidents) {
            // Removes by id from a fresh read, keeping incidents captured while sending.
            val current = queue().filterNot { it.optString("id") == payload.optString("id") }
            prefs.edit().putString("pending", JSONArray(current).toString()).commit()
          }
        }
      } catch (error: CancellationException) {
        // Rethrown so cancellation ends the coroutine instead of counting as a failure that delays
        // retries.
        throw error
      } catch (e: Exception) {
        // Повтор не раньше чем через пять минут.
        nextFlushAt = SystemClock.elapsedRealtime() + 300_000L
      } finally {
        flushing = false
      }
    }
  }
}
