/*
 * Builds an incident JSON object from a throwable, describing the failing request only coarsely
 * and without query strings. incidentPayload takes the operation string from ApiException or
 * ApiConnectionException, reduces it through incidentOperation and incidentSafeRoute, and
 * classifies the error with incidentFailureType.
 */
@file:JvmName("NativeIncidentsKt")

package ru.fenbenex.nativeclient

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * E.g. "POST /messages/12?x=1" gives method POST, group "messages" and "POST /messages"; an empty
 * operation gives "APP /application".
 */
fun incidentOperation(operation: String): String {
  val method = operation.substringBefore(' ')
    .takeIf { it in setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD") }
    ?: "APP"
  // The empty default makes an operation without a space yield an empty path.
  val path = operation.substringAfter(' ', "").substringBefore('?')
  // Only the first non-blank path segment is kept; unknown segments become "application".
  val group = path.split('/').filter { it.isNotBlank() }.firstOrNull()
  val component = group?.takeIf {
    it in setOf(
      "api", "auth", "heartbeat", "messages", "send_message", "upload", "groups",
      "contacts", "presence", "video-hls", "chat", "assets", "updates",
    )
  }
  return "$method /${component ?: "application"}"
}

// Полный маршрут без параметров отдаётся только для известных путей,
// для остальных — обобщённая операция.
fun incidentSafeRoute(operation: String): String {
  val method = operation.substringBefore(' ')
  val path = operation.substringAfter(' ', "").substringBefore('?')
  val exact = setOf(
    "/auth/me", "/auth/logout", "/heartbeat", "/presence", "/messages/page",
    "/api/register_push_token", "/api/favorites/categories", "/api/favorites/messages",
    "/api/workspace", "/api/security/status", "/api/admin/access/status",
    "/api/calls/incoming", "/api/client/errors", "/upload",
  )
  // E.g. "GET /heartbeat?t=5" gives "GET /heartbeat", while "GET /groups/7" isn't exact and falls
  // back to "GET /groups".
  return if (method in setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD") && path in exact) "$method $path"
  else incidentOperation(operation)
}

fun incidentFailureType(error: Throwable): String {
  val connection = error as? ApiConnectionException
  // Connection errors are classified by their cause, everything else by itself.
  val cause = connection?.cause ?: error
  val serverAnswer = error as? ApiException
  return when {
    // Checked first, so a 5xx answer wins; a status below 500 ends as "client".
    serverAnswer != null && serverAnswer.status >= 500 -> "http_server"
    cause is UnknownHostException -> "network_dns"
    cause is SocketTimeoutException -> "network_timeout"
    cause is SSLException -> "network_tls"
    // An ApiConnectionException whose cause matched nothing above still counts as a connection
    // failure.
    cause is ConnectException || error is ApiConnectionException -> "network_connection"
    error is Error -> "crash"
    else -> "client"
  }
}

fun incidentPayload(error: Throwable, version: String, sdk: Int): JSONObject {
  val operation = when (error) {
    is ApiException -> error.operation
    is ApiConnectionException -> error.operation
    else -> ""
  }
  // Keeps up to eight frames from this package, stripped to a safe character set and 180
  // characters each.
  val frames = error.stackTrace.filter { frame ->
    frame.className.startsWith("ru.fenbenex.nativeclient.")
  }.take(8).map { frame ->
    "${frame.className}.${frame.methodName}:${frame.lineNumber}"
      .replace(Regex("[^A-Za-z0-9_.$:<>=-]"), "").take(180)
  }
  // Anonymous classes have an empty simple name, which ifBlank turns into "UnexpectedError".
  val exception = error.javaClass.simpleName.replace(Regex("[^A-Za-z0-9_]"), "").take(80)
  return json(
    "id" to UUID.randomUUID().toString(),
    "kind" to if (error is Error) "crash" else "error",
    "exception" to exception.ifBlank { "UnexpectedError" },
    "operation" to incidentOperation(operation),
    "route" to incidentSafeRoute(operation),
    "failure_type" to incidentFailureType(error),
    "occurred_at" to System.currentTimeMillis(),
    "status" to (error as? ApiException)?.status,
    "version" to version,
    "android" to sdk,
    "frames" to JSONArray(frames),
  )
}
