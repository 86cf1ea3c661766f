/*
 * Wraps the admin server-update HTTP endpoints: reading status, uploading a ZIP package and
 * starting an apply job. Every call goes through perform. It builds a per-call client from the
 * shared authenticated client, runs on the IO dispatcher, reads at most 2 MiB of response body and
 * parses it as a JSONObject. Non-success codes become ApiException. Each public method then checks
 * its fields strictly and throws IOException when confirmation is missing. The preview returned by
 * upload supplies the token that apply sends, and status reports the job that apply queued.
 */
package ru.fenbenex.nativeclient

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class ServerUpdatesApi(
    private val authenticatedClient: OkHttpClient,
    private val baseUrl: HttpUrl,
) {
    /**
     * HttpUrl.resolve returns null for a path it cannot resolve against baseUrl, so that case is
     * reported as an IOException.
     */
    private fun url(path: String): HttpUrl = baseUrl.resolve(path) ?: throw IOException("Некорректный адрес обновления")

    private suspend fun perform(
        path: String,
        body: RequestBody? = null,
        callTimeoutSeconds: Long = 15,
    ): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url(path))
            .header("Cache-Control", "no-store")
            .apply { if (body != null) post(body) }
            .build()
        // newBuilder shares the pool and interceptors of authenticatedClient, so these overrides
        // affect only this call. With redirects disabled, a 3xx response is not followed and
        // reaches the non-success branch below.
        val call = authenticatedClient.newBuilder()
            // Requests with a body are not retried on connection failure.
            .retryOnConnectionFailure(body == null)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(callTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(if (body is ServerZipBody) 120L else 15L, TimeUnit.SECONDS)
            .writeTimeout(45L, TimeUnit.SECONDS)
            .build()
            .newCall(request)
        call.awaitResponse().use { response ->
            val text = response.body?.byteStream()?.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                val output = ByteArrayOutputStream()
                while (true) {
                    // Cancellation is checked between reads. The cap is tested before writing: for
                    // example, 2,097,000 buffered bytes plus an 8,192-byte read is 2,105,192,
                    // which is more than 2,097,152, so it throws.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (output.size() + read > 2 * 1024 * 1024) throw IOException("Ответ службы обновления слишком большой")
                    output.write(buffer, 0, read)
                }
                output.toString("UTF-8")
            }
            // An empty or non-JSON body gives null instead of throwing, so an error status still
            // produces a message.
            val json = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            if (!response.isSuccessful) {
                val message = when {
                    // Auth failures always get the fixed session message, whatever the body says.
                    response.code == 401 || response.code == 403 ->
                        "Сеанс панели недоступен. Откройте админ-панель заново и введите PIN."
                    json == null -> apiErrorText(response.code, "", "")
                    else -> safeActionDetail(json.optString("message").ifBlank { json.optString("detail") }) ?: apiErrorText(response.code, "", "")
                }
                throw ApiException(response.code, message, "${request.method} $path")
            }
            // A success status whose body is not a JSON object is still treated as a failure.
            json ?: throw IOException("Служба обновления вернула непонятный ответ. Проверьте состояние ещё раз.")
        }
    }

    suspend fun status(): ServerUpdateStatus {
        val json = perform(SERVER_UPDATE_API)
        // ready must be a real JSON boolean, so a missing or string value fails here instead of
        // reading as false.
        if (json.opt("ready") !is Boolean) {
            throw IOException("Не удалось прочитать готовность службы обновления")
        }
        // Both objects are required only when ready is true. Otherwise operation falls back to an
        // empty object, and its fields read as empty strings.
        if (json.optBoolean("ready") && (json.optJSONObject("current") == null || json.optJSONObject("operation") == null)) {
            throw IOException("Служба обновления не вернула полное состояние")
        }
        val operation = json.optJSONObject("operation") ?: JSONObject()
        // currentRelease prefers current.release_id and falls back to the top-level release_id,
        // and message prefers operation.message in the same way.
        return ServerUpdateStatus(
            ready = json.optBoolean("ready"),
            blocked = json.optBoolean("blocked"),
            currentRelease = json.optJSONObject("current")?.optString("release_id").orEmpty().ifBlank { json.optString("release_id") },
            phase = operation.optString("phase"),
            jobId = operation.optString("job_id"),
            operationRelease = operation.optString("release_id"),
            message = operation.optString("message").ifBlank { json.optString("message") },
        )
    }

    suspend fun upload(body: ServerZipBody): ServerUpdatePreview {
        // The upload gets a 900-second call timeout, and perform raises the read timeout to 120
        // seconds because the body is a ServerZipBody.
        val json = perform("$SERVER_UPDATE_API/upload", body, callTimeoutSeconds = 900L)
        val upload = json.optString("upload")
        val release = json.optString("release_id")
        val sha = json.optString("sha256")
        val size = json.optLong("size")
        // Every check must pass: a 32-hex upload token, a non-blank release, a 64-hex sha256, a
        // positive file count and a size from 1 to 100 MiB.
        if (!UPDATE_TOKEN.matches(upload) || release.isBlank() || !Regex("[0-9a-f]{64}").matches(sha) || json.optInt("file_count") <= 0 || size !in 1..SERVER_ZIP_LIMIT) {
            throw IOException("Сервер не подтвердил проверку пакета. Загрузите ZIP заново.")
        }
        return ServerUpdatePreview(upload, release, json.optString("notes"), json.optInt("file_count"), size, sha)
    }

    suspend fun apply(preview: ServerUpdatePreview): String {
        // A malformed token fails with IllegalArgumentException before any request is sent.
        require(UPDATE_TOKEN.matches(preview.upload))
        val body = json("upload" to preview.upload).toString().toRequestBody("application/json".toMediaType())
        val result = perform("$SERVER_UPDATE_API/apply", body, callTimeoutSeconds = 20L)
        val jobId = result.optString("job_id")
        // Only a well-formed job id together with the phase queued counts as a started job.
        if (!UPDATE_TOKEN.matches(jobId) || result.optString("phase") != "queued") {
            throw IOException("Нет подтверждения запуска. Проверьте состояние обновления.")
        }
        return jobId
    }
}
