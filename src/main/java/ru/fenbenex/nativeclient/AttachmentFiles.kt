package ru.fenbenex.nativeclient

/** MIME type for opening a saved file: a known extension wins, otherwise the declared
 * type is used if well-formed, else the file opens as raw bytes. */
fun attachmentOpenMime(name: String, declared: String): String {
    // Takes the text after the last dot, lowercased; a name with no dot yields an empty string
    // that matches no entry. For example, "Report.PDF" gives "pdf", which maps to application/pdf.
    val extension = name.substringAfterLast('.', "").lowercase()
    val fromExtension = mapOf("apk" to "application/vnd.android.package-archive",
        "pdf" to "application/pdf", "doc" to "application/msword",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xls" to "application/vnd.ms-excel",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "ppt" to "application/vnd.ms-powerpoint",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "txt" to "text/plain", "rtf" to "application/rtf", "zip" to "application/zip",
        "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "mp4" to "video/mp4", "mp3" to "audio/mpeg")[extension]
    if (fromExtension != null) return fromExtension
    // Parameters after ';' are dropped. For example, "Text/HTML; charset=utf-8" becomes
    // "text/html".
    val mime = declared.substringBefore(';').trim().lowercase()
    return mime.takeIf { it.matches(Regex("[a-z0-9!#\$&^_.+-]+/[a-z0-9!#\$&^_.+-]+")) }
        ?: "application/octet-stream"
}
