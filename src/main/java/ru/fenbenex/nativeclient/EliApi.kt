/*
 * Wraps an OkHttp client for the chat backend that pins every call to one HTTPS host and port,
 * adds the vault's device id, and keeps session cookies in a jar backed by the vault. request
 * sends JSON and binary posts a raw body with a filename header. Both run on the IO dispatcher,
 * raise ApiException for non-2xx responses and pass successful bodies to checkedApiObject. The
 * interceptor also reports 5xx responses and connection failures to failureObserver.
 * revokeSnapshot ends a different session by sending its cookie explicitly.
 */
package ru.fenbenex.nativeclient

import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class EliApi(val vault: Vault) {
    internal val cookies = SessionCookies(vault)
    /**
     * Called from the interceptor, and runCatching swallows anything it throws, so reporting never
     * changes the call's outcome.
     */
    var failureObserver: ((Throwable) -> Unit)? = null

    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookies)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val source = chain.request()
            // Only HTTPS requests to the API host are allowed
            require(
                source.url.host == "https://chat.example/".toHttpUrl().host &&
                    source.url.port == "https://chat.example/".toHttpUrl().port &&
                    source.url.isHttps,
            ) { "Недопустимый адрес сервера" }
            try {
                val result = chain.proceed(
                    source.newBuilder()
                        .header("X-Eli-Device-Id", vault.deviceId)
                        .build(),
                )
                // Server errors are reported, except for the error-reporting endpoint itself
                if (result.code >= 500 && source.url.encodedPath != "/api/client/errors") {
                    runCatching {
                        failureObserver?.invoke(
                            ApiException(result.code, "", apiOperation(source.method, source.url.encodedPath)),
                        )
                    }
                }
                result
            } catch (error: IOException) {
                if (source.url.encodedPath != "/api/client/errors") {
                    runCatching {
                        failureObserver?.invoke(
                            ApiConnectionException(apiOperation(source.method, source.url.encodedPath), error),
                        )
                    }
                }
                // Rethrown so the caller still gets the original failure after it has been
                // reported.
                throw error
            }
        }
        .build()

    fun url(path: String): HttpUrl = "https://chat.example/".toHttpUrl().resolve(path)
        ?: error("Некорректный адрес")

    fun avatarUrl(path: String): String = nativeAvatarUrl(url(path)).toString()

    suspend fun request(
        path: String,
        body: JSONObject? = null,
        method: String = if (body == null) "GET" else "POST",
        headers: Map<String, String> = emptyMap(),
        timeoutSeconds: Long? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder().url(url(path))
        headers.forEach { (name, value) -> requestBuilder.header(name, value) }
        // OkHttp rejects a body on GET and HEAD. Any other method sends the given JSON or an empty
        // object, so a bodiless POST still carries "{}".
        val requestBody = if (method in listOf("GET", "HEAD")) null else (body ?: JSONObject()).toString()
            .toRequestBody("application/json".toMediaType())
        val request = requestBuilder.method(method, requestBody).build()
        // A separate client is built only when a timeout is given or the path is a restart
        // operation. Every other call shares the base client.
        val restartRequest = timeoutSeconds != null || path.startsWith("/api/admin/ops/restart/")
        val callClient = if (restartRequest) {
            client.newBuilder()
                .apply {
                    if (timeoutSeconds != null) callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                    // Without this, OkHttp could resend a restart command after a dropped
                    // connection.
                    if (path.startsWith("/api/admin/ops/restart/")) retryOnConnectionFailure(false)
                }
                .build()
        } else {
            client
        }
        val operation = apiOperation(method, path)
        callClient.newCall(request).apiResponse(operation).use { response ->
            val responseText = response.body?.string()
            val data = if (response.isSuccessful) {
                decodedApiObject(responseText)
            } else {
                // Empty or non-JSON error bodies become an empty object, so the message lookup
                // yields blank strings instead of throwing.
                runCatching { JSONObject(responseText ?: "{}") }.getOrElse { JSONObject() }
            }
            if (!response.isSuccessful) {
                Log.w(
                    "EliNetwork",
                    "HTTP ${response.code}: ${apiOperation(method, path)}",
                )
                throw ApiException(
                    response.code,
                    apiErrorText(
                        response.code,
                        apiOperation(method, path),
                        data.optString("message").ifBlank { data.optString("detail") },
                    ),
                    apiOperation(method, path),
                )
            }
            checkedApiObject(path, data)
        }
    }

    suspend fun upload(body: okhttp3.RequestBody, name: String): JSONObject =
        binary("/upload", body, name).getJSONObject("file")

    suspend fun binary(
        path: String,
        body: okhttp3.RequestBody,
        name: String,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // URLEncoder turns spaces into "+", so "my file.txt" would become "my+file.txt"; the
        // replace makes it "my%20file.txt". A literal "+" was already encoded as %2B and is
        // untouched.
        val encodedName = java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val builder = Request.Builder()
            .url(url(path))
            .header("X-Filename", encodedName)
        // Applied after X-Filename, so a caller header with that name overrides the encoded value.
        headers.forEach { (key, value) -> builder.header(key, value) }
        val request = builder.post(body).build()
        val operation = apiOperation("POST", path)
        // Unlike request, this always uses the base client and its default timeouts.
        client.newCall(request).apiResponse(operation).use { response ->
            val responseText = response.body?.string()
            val data = if (response.isSuccessful) {
                decodedApiObject(responseText)
            } else {
                runCatching { JSONObject(responseText ?: "{}") }.getOrElse { JSONObject() }
            }
            if (!response.isSuccessful) {
                Log.w(
                    "EliNetwork",
                    "HTTP ${response.code}: ${apiOperation("POST", path)}",
                )
                throw ApiException(
                    response.code,
                    apiErrorText(
                        response.code,
                        apiOperation("POST", path),
                        data.optString("message").ifBlank { data.optString("detail") },
                    ),
                    apiOperation("POST", path),
                )
            }
            checkedApiObject(path, data)
        }
    }

    // Best-effort revocation of another session identified by its cookie; failures are ignored
    suspend fun revokeSnapshot(cookie: String) = withContext(Dispatchers.IO) {
        // A blank cookie identifies no session, so nothing is sent.
        if (cookie.isBlank()) return@withContext
        // NO_COOKIES keeps this device's own cookies off the request and stops the responses from
        // overwriting them. The explicit Cookie header carries the other session instead.
        val revokeClient = client.newBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .retryOnConnectionFailure(false)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
        // The push token is removed while the cookie is still valid, then the session logs out.
        // Each step has its own runCatching, so one failure doesn't skip the other.
        listOf("/api/register_push_token", "/auth/logout").forEach { endpoint ->
            runCatching {
                val body = "{}".toRequestBody("application/json".toMediaType())
                val method = if (endpoint.endsWith("logout")) "POST" else "DELETE"
                val request = Request.Builder()
                    .url(url(endpoint))
                    .header("Cookie", cookie)
                    .method(method, body)
                    .build()
                // The response is closed unread and its status is ignored.
                revokeClient.newCall(request).awaitResponse().use { }
            }
        }
    }

    /**
     * device_name joins manufacturer and model with a space and appends " · Eli".
     */
    fun device() = json(
        "device_id" to vault.deviceId,
        "device_name" to "${Build.MANUFACTURER} ${Build.MODEL} · Eli",
        "device_type" to "mobile",
        "device_app" to "Elichat",
    )
}

/**
 * Enqueues the call and suspends until its response arrives; cancelling the coroutine cancels the
 * call.
 */
suspend fun okhttp3.Call.awaitResponse(): okhttp3.Response = kotlinx.coroutines.suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : okhttp3.Callback {
        override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) = continuation.resumeWith(Result.success(response))
        override fun onFailure(call: okhttp3.Call, e: IOException) = continuation.resumeWith(Result.failure(e))
    })
}

/** The response of an API call; the interceptor reports its failures under the operation's name. */
@Suppress("UNUSED_PARAMETER")
suspend fun okhttp3.Call.apiResponse(operation: String): okhttp3.Response = awaitResponse()
