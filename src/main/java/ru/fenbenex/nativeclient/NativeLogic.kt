/*
 * Reads a login approval token from either a bare token or a QR link, and rewrites server file
 * URLs into avatar, video poster, HLS and download paths. It also formats byte counts as size
 * labels. The token reader throws on bad input, while the URL rewriters return the URL unchanged
 * or null when its path does not fit.
 */
package ru.fenbenex.nativeclient

import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import okhttp3.HttpUrl
import org.json.JSONObject

fun approvalToken(raw: String): String {
    val value = raw.trim()
    // A bare token that already matches the pattern is returned as it is.
    if (Regex("""[a-f0-9]{32}\.[A-Za-z0-9_-]{20,100}""").matches(value)) return value
    val uri = runCatching { URI(value) }.getOrNull()
        ?: error("Это не QR-код входа Eli")
    // A port of -1 means the link gave none.
    require(
        uri.scheme == "https" &&
            uri.host == "messenger.example" &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawUserInfo == null &&
            uri.path == "/",
    ) { "Это не QR-код входа Eli" }

    // Every eli_qr parameter is gathered so that repeats fail the size check: "?eli_qr=a&eli_qr=b"
    // gives two candidates and is rejected.
    val candidates = uri.rawQuery
        .orEmpty()
        .split("&")
        .mapNotNull { part ->
            val name = part.substringBefore("=")
            if (name != "eli_qr") return@mapNotNull null
            URLDecoder.decode(part.substringAfter("=", ""), "UTF-8")
        }
    require(
        candidates.size == 1 &&
            Regex("""[a-f0-9]{32}\.[A-Za-z0-9_-]{20,100}""").matches(candidates[0]),
    ) { "QR-код входа недействителен" }
    return candidates[0]
}

fun nativeAvatarUrl(url: HttpUrl): HttpUrl {
    // For example, /files/a/b.png becomes /avatars/a/b.png.
    val prefix = listOf("/uploads/", "/files/").firstOrNull { url.encodedPath.startsWith(it) }
        ?: return url
    return url.newBuilder()
        .encodedPath("/avatars/" + url.encodedPath.removePrefix(prefix))
        .build()
}

fun videoPosterUrl(file: JSONObject, api: EliApi): String? {
    // Tries poster first, then thumbnail, and only then derives a poster from the file URL.
    val poster = file.optString("poster").ifBlank { file.optString("thumbnail") }
    if (poster.isNotBlank()) return api.url(poster).toString()
    return nativeVideoPosterUrl(api.url(file.optString("url")))?.toString()
}

fun nativeVideoPosterUrl(url: HttpUrl): HttpUrl? {
    // Three segments means exactly /uploads/x/y.
    if (!url.encodedPath.startsWith("/uploads/") || url.pathSegments.size != 3) return null
    return url.newBuilder()
        .encodedPath("/video-poster/" + url.encodedPath.removePrefix("/uploads/"))
        .query(null)
        .fragment(null)
        .build()
}

fun nativeHlsRoot(url: HttpUrl): HttpUrl? {
    if (!url.encodedPath.startsWith("/uploads/") || url.pathSegments.size != 3) return null
    return url.newBuilder()
        .encodedPath("/video-hls/" + url.encodedPath.removePrefix("/uploads/") + "/")
        .query(null)
        .fragment(null)
        .build()
}

fun nativeDownloadUrl(url: HttpUrl, name: String): HttpUrl {
    if (!url.encodedPath.startsWith("/uploads/")) return url
    return url.newBuilder()
        .encodedPath("/download/" + url.encodedPath.substringAfterLast('/'))
        .query(null)
        .fragment(null)
        .addQueryParameter("name", name)
        .build()
}

fun fileSizeLabel(bytes: Long): String {
    if (bytes <= 0) return "—"
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    var value = bytes.toDouble()
    var index = 0
    // Stops at ГБ. For example, 1536 becomes 1.5 and prints as "1,5 КБ" in the ru locale.
    while (value >= 1024 && index < units.lastIndex) {
        value /= 1024
        index++
    }
    return if (index == 0) "$bytes Б" else String.format(Locale.forLanguageTag("ru"), "%.1f %s", value, units[index])
}
