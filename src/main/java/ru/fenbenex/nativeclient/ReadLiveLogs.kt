/*
 * Reads a server event stream line by line from a blocking call and pushes each log line and any
 * error message into Compose state on the main thread.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.json.JSONObject

internal suspend fun CoroutineScope.readLiveLogs(
    call: Call,
    lines: MutableState<List<String>>,
    error: MutableState<String>,
) {
    call.execute().use { response ->
        if (!response.isSuccessful) throw IOException("Журнал недоступен: ${response.code}")
        val source = response.body?.source() ?: throw IOException("Пустой ответ")
        while (isActive) {
            // A null line means the stream ended and stops the loop; isActive lets cancellation
            // stop it between lines.
            val line = source.readUtf8Line() ?: break
            // Event stream: only "data:" lines carry a JSON payload
            if (!line.startsWith("data:")) continue
            // A payload that is not valid JSON is dropped instead of ending the stream.
            val payload = runCatching { JSONObject(line.removePrefix("data:").trim()) }.getOrNull()
            payload?.optString("line")?.takeIf { it.isNotBlank() }?.let { item ->
                withContext(Dispatchers.Main) { lines.value = lines.value + item }
            }
            payload?.optString("message")?.takeIf { it.isNotBlank() }?.let { message ->
                withContext(Dispatchers.Main) { error.value = message }
            }
        }
    }
}
