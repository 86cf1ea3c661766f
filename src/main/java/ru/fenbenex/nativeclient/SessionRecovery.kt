/*
 * Classifies failures from chat and session requests into retry decisions, session states and
 * Russian user-facing messages. transientChatFailure drives the single repeat in retryChatRead,
 * while sessionRejected lets validateSignalSession tell a rejected session from one worth
 * retrying. userFacingError dispatches by error type. Server detail reaches the user only after
 * safeActionDetail screens it.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * SSLException is itself an IOException, so it is excluded explicitly; among API errors only the
 * gateway statuses 502–504 count.
 */
internal fun transientChatFailure(error: Throwable): Boolean =
    (error is IOException && error !is SSLException) || (error is ApiException && error.status in listOf(502, 503, 504))

internal fun sessionRejected(error: Throwable): Boolean = error is ApiException && error.status in listOf(401, 403)

// Retries the read once after waiting if the first attempt failed transiently.
internal suspend fun <T> retryChatRead(wait: suspend () -> Unit = { delay(1200) }, read: suspend () -> T): T =
    try { read() } catch (error: CancellationException) { throw error } catch (error: Exception) {
        // Cancellation was already rethrown, and a non-transient error propagates without a second
        // attempt; the second read is unguarded, so its failure reaches the caller.
        if (!transientChatFailure(error)) throw error
        wait()
        read()
    }

// Replaces identifiers in the request path with placeholders so operations can be grouped.
@Throws(URISyntaxException::class)
internal fun apiOperation(method: String, path: String): String {
    // Absolute https URLs keep only their path, which also drops the query; other paths just lose
    // everything after '?'.
    val normalized = if (path.startsWith("https://")) URI(path).path else path.substringBefore('?')
    val template = when {
        normalized == "/messages/page" -> normalized
        // Only the first segment is replaced, e.g. "/messages/42/reactions" becomes
        // "/messages/{message}/reactions".
        normalized.startsWith("/messages/") -> normalized.replace(Regex("^/messages/[^/]+"), "/messages/{message}")
        // Everything between the prefix and the last segment collapses, so
        // "/video-hls/a/b/seg1.ts" becomes "/video-hls/{file}/seg1.ts".
        normalized.startsWith("/video-hls/") -> "/video-hls/{file}/${normalized.substringAfterLast('/')}"
        normalized.startsWith("/groups/") -> normalized.replace(Regex("^/groups/[^/]+"), "/groups/{group}")
        // The three fixed endpoints stay literal; any other path keeps just its last segment, so
        // "/contacts/7/block" becomes "/contacts/{contact}/block".
        normalized.startsWith("/contacts/") -> if (normalized in listOf("/contacts/search", "/contacts/request", "/contacts/respond")) normalized else "/contacts/{contact}/${normalized.substringAfterLast('/')}"
        else -> normalized
    }
    return "$method $template"
}

/**
 * Statuses with a fixed message ignore detail; every other status shows the screened server
 * detail.
 */
internal fun apiErrorText(status: Int, operation: String, detail: String): String =
    when (status) {
        401 -> "Войдите в аккаунт снова."
        429 -> "Подождите немного и повторите попытку."
        502, 503, 504 -> "Не удалось подключиться. Повторите попытку чуть позже."
        else -> safeActionDetail(detail)
    }

internal fun connectionErrorText(operation: String, error: IOException): String =
    when (error) {
        is SSLException -> "Не удалось установить защищённое соединение с сервером."
        is SocketTimeoutException -> "Сервер не ответил вовремя. Проверьте соединение и повторите попытку."
        is UnknownHostException -> "Не удалось найти сервер. Проверьте интернет."
        else -> "Нет соединения с сервером. Проверьте интернет и повторите попытку."
    }

// Shows the server's detail only if it is short Russian text without technical content.
internal fun safeActionDetail(detail: String): String {
    val value = detail.trim()
    // Rejected when empty, over 220 characters, without any Cyrillic letter, or holding URLs,
    // technical terms, angle brackets or an IP-like prefix.
    val unsafe = value.isEmpty() || value.length > 220 || !Regex("[А-Яа-яЁё]").containsMatchIn(value) ||
        Regex("(?i)(https?://|/api/|\\b(?:exception|traceback|firebase|server|json|sqlite|python|nginx|HTTP|502|503|504)\\b|[<>]|Запрос:|[0-9]{1,3}\\.[0-9]{1,3}\\.)").containsMatchIn(value)
    return if (unsafe) "Не удалось выполнить действие. Повторите попытку." else value
}

internal fun userFacingError(error: Throwable): String = when (error) {
    is ApiException -> apiErrorText(error.status, error.operation, error.message.orEmpty())
    is IOException -> connectionErrorText("", error)
    is SecurityException -> "Нет доступа. Проверьте разрешения приложения."
    else -> "Не удалось выполнить действие. Повторите попытку."
}

/**
 * Order matters: cancellation never counts, connection and SSL failures always do, API errors only
 * from 500 up, and so does anything outside the IO, API and security types.
 */
fun seriousClientFailure(error: Throwable): Boolean =
    if (error is CancellationException) false
    else if (error is ApiConnectionException || error is SSLException) true
    else if ((error is ApiException && error.status >= 500) || (error !is IOException && error !is ApiException && error !is SecurityException)) true
    else false

suspend fun validateSignalSession(read: suspend () -> JSONObject): SignalSessionStatus = try {
    val payload = read()
    when {
        // A PIN requirement wins even when the payload also carries a user.
        payload.optBoolean("pin_required") -> SignalSessionStatus.PIN_REQUIRED
        payload.optJSONObject("user") != null -> SignalSessionStatus.ACTIVE
        else -> SignalSessionStatus.RETRY
    }
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // Only 401 and 403 end the session; every other failure asks for a retry.
    if (sessionRejected(error)) SignalSessionStatus.REJECTED else SignalSessionStatus.RETRY
}
