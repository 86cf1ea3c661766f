/*
 * Immutable record of one app release: version code and name, download URL, SHA-256 string, byte
 * size and minimum SDK.
 */
package ru.fenbenex.nativeclient

import okhttp3.HttpUrl
import org.json.JSONObject

data class AppRelease(
    val code: Int,
    val version: String,
    val url: HttpUrl,
    val sha256: String,
    val bytes: Long,
    val minSdk: Int,
)

/**
 * Reads latest.json: {package, code, version, url, sha256, bytes, min_sdk}. Returns null when the
 * release is not newer than [installedCode] or needs a newer Android than [sdk]. Throws when the
 * feed names another package, a file outside [directory] on the feed's host and port, a malformed
 * lowercase SHA-256 or a size that is not positive. A relative url is taken inside [directory].
 */
internal fun parseAppRelease(text: String, base: HttpUrl, packageName: String, installedCode: Int, sdk: Int, directory: String): AppRelease? {
    val feed = JSONObject(text)
    require(feed.getString("package") == packageName) { "Обновление другого приложения" }
    val code = feed.getInt("code")
    val minSdk = feed.optInt("min_sdk", 1)
    if (code <= installedCode || minSdk > sdk) return null
    val url = checkNotNull(base.resolve(directory)?.resolve(feed.getString("url"))) { "Неверный адрес" }
    require(url.isHttps && url.host == base.host && url.port == base.port && url.encodedPath.startsWith(directory)) { "Неверный адрес" }
    val sha256 = feed.getString("sha256")
    require(sha256.matches(Regex("[0-9a-f]{64}"))) { "Неверная контрольная сумма" }
    val bytes = feed.getLong("bytes")
    require(bytes > 0) { "Неверный размер" }
    return AppRelease(code, feed.getString("version"), url, sha256, bytes, minSdk)
}
