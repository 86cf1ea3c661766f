/*
 * Turns raw response text into a JSONObject and checks that known routes carry the fields their
 * callers read. Any failure becomes an IOException with a user-facing message.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

@Throws(IOException::class)
fun decodedApiObject(raw: String?): JSONObject = try {
    // A null body throws here and is caught below, so it is rewrapped as the generic bad-response
    // IOException.
    JSONObject(raw ?: throw IOException("Пустой ответ сервера"))
} catch (error: Exception) {
    throw IOException("Сервер вернул некорректный ответ", error)
}

@Throws(IOException::class)
fun checkedApiObject(path: String, result: JSONObject): JSONObject {
    // The query is dropped before matching, so "/messages/page?before=5" is checked as
    // "/messages/page".
    val route = path.substringBefore('?')
    val valid = when {
        route == "/heartbeat" ->
            result.opt("users") is JSONArray &&
                result.opt("groups") is JSONArray &&
                result.opt("me") is JSONObject

        route == "/auth/me" ->
            result.opt("pin_required") is Boolean &&
                (result.optBoolean("pin_required") || result.opt("user") is JSONObject)

        route == "/messages/page" || route == "/api/favorites/messages" ||
            Regex("/messages/[^/]+/context").matches(route) ->
            result.opt("messages") is JSONArray &&
                result.opt("has_more") is Boolean

        route == "/api/favorites/categories" -> result.opt("categories") is JSONArray
        route == "/upload" -> result.opt("file") is JSONObject
        else -> true
    }
    if (!valid) throw IOException("Сервер вернул неполный ответ. Повторите попытку.")
    return result
}
