// Stand-in for the Eli app-update feed on app-updates.example: /updates/android-next/latest.json,
// changes-<code>.txt and the release file. A test publishes a release with StubServer.publishRelease.
package eli.stub

class Release(val code: Int, val version: String, val apk: ByteArray, val minSdk: Int, val packageName: String) {
    val file get() = "eli-$code.apk"
    val publishedAt = nowS()
}

/** Until a test publishes one, the feed describes the installed release (code 36), whose file it does not have. */
class Feed {
    var release = Release(36, "1.0.33", ByteArray(0), 26, "ru.fenbenex.messenger")
    val notes = mutableMapOf(36 to "Eli 1.0.33\n— Исправления и улучшения стабильности.")
}

@Volatile var feed = Feed()

private const val DIR = "/updates/android-next/"
private const val HOST = "app-updates.example"

fun feedRoutes() {
    route("GET", DIR + "latest.json", Auth.NONE, HOST) {
        val r = feed.release
        obj("channel" to "android-next", "package" to r.packageName, "code" to r.code, "version_code" to r.code,
            "version" to r.version, "version_name" to r.version, "file" to r.file, "url" to "https://$HOST$DIR${r.file}",
            "sha256" to sha256(r.apk), "bytes" to r.apk.size, "size" to r.apk.size, "min_sdk" to r.minSdk,
            "published_at" to r.publishedAt, "notes" to "changes-${r.code}.txt")
    }
    route("GET", DIR + "changes-{code}.txt", Auth.NONE, HOST) { c ->
        feed.notes[c.p("code").toIntOrNull()]?.let { textResponse(it).setHeader("Cache-Control", "no-cache") } ?: throw Fail(404, "Нет описания выпуска.")
    }
    route("GET", DIR + "{file}", Auth.NONE, HOST) { c ->
        val r = feed.release.takeIf { it.file == c.p("file") && it.apk.isNotEmpty() } ?: throw Fail(404, "Файл не найден.")
        bytesResponse(r.apk, "application/vnd.android.package-archive", "Cache-Control" to "no-cache")
    }
}
