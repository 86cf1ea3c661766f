/*
 * Small org.json helpers shared by the whole app. json builds an object from name-value pairs and
 * leaves out null values (readers use optString, which would turn JSONObject.NULL into "null").
 * objects reads an array of objects and skips entries that are not objects. displayName without a
 * directory is the contact's name the user set, else the server name; with a ContactNameDirectory
 * the directory's alias wins.
 */
package ru.fenbenex.nativeclient

import org.json.JSONArray
import org.json.JSONObject

fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> if (value != null) put(key, value) } }

fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

fun objects(obj: JSONObject?, key: String): List<JSONObject> = objects(obj?.optJSONArray(key))

@JvmName("arrayObjects")
fun JSONArray?.objects(): List<JSONObject> = objects(this)

@JvmName("keyObjects")
fun JSONObject.objects(key: String): List<JSONObject> = objects(optJSONArray(key))

/** optString without the "null" that org.json returns for an explicit JSON null. */
fun JSONObject.stringValue(key: String): String = if (isNull(key)) "" else optString(key)

@JvmName("userDisplayName")
fun JSONObject.displayName(): String =
    stringValue("contact_name").trim().ifBlank { stringValue("name").trim() }.ifBlank { stringValue("username").trim() }.ifBlank { "Контакт" }

fun displayName(user: JSONObject): String = user.displayName()

fun displayName(user: JSONObject, names: ContactNameDirectory): String = user.displayName(names)

/** The avatar path of a user object, or null when it has none. */
fun JSONObject.userAvatar(): String? = stringValue("avatar").ifBlank { null }

/** The service account that delivers the server's service messages; it takes no replies. */
@JvmName("isEliServicePeerData")
fun JSONObject?.isEliServicePeer(): Boolean = this?.optBoolean("is_service") == true

fun isEliServicePeer(user: JSONObject?): Boolean = user.isEliServicePeer()
