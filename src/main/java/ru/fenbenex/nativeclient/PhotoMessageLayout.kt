/*
 * Decides whether a message's media is drawn without a bubble and how its photos are arranged. The
 * frameless photo and video checks both reject deleted messages and any contact, poll or custom
 * sticker. photoAlbumRows groups image indices into rows, and resolvedPhotoDimensions picks usable
 * sizes.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

/** Фото без пузыря: только изображения, без контакта, опроса и стикера. */
fun usesFramelessPhotos(message: JSONObject, files: List<JSONObject>): Boolean {
    if (message.optBoolean("deleted") || files.isEmpty()) return false
    if (files.any { !it.optString("type").startsWith("image/") }) return false
    val sticker = message.optJSONObject("custom_sticker")
    return message.optJSONObject("contact") == null && message.optJSONObject("poll") == null &&
        sticker == null
}

fun photoAlbumRows(count: Int): List<List<Int>> = when {
    count <= 0 -> emptyList()
    // Worked examples: 3 gives [0],[1,2], 5 gives [0],[1,2],[3,4], and 7 is capped to
    // [0,1],[2,3],[4,5].
    count == 3 -> listOf(listOf(0), listOf(1, 2))
    count == 5 -> listOf(listOf(0), listOf(1, 2), listOf(3, 4))
    else -> (0 until count.coerceAtMost(6)).toList().chunked(2)
}

fun resolvedPhotoDimensions(width: Float, height: Float, decodedWidth: Float, decodedHeight: Float): Pair<Float, Float>? {
    fun valid(w: Float, h: Float) = w.isFinite() && h.isFinite() && w > 0f && h > 0f
    // Declared dimensions win when both are finite and positive; otherwise the decoded ones are
    // used, or null if neither pair qualifies.
    return if (valid(width, height)) width to height else if (valid(decodedWidth, decodedHeight)) decodedWidth to decodedHeight else null
}

fun usesFramelessVideo(message: JSONObject, files: List<JSONObject>): Boolean {
    if (message.optBoolean("deleted") || files.none { it.optString("type").startsWith("video/") }) return false
    // Every file must be an image, or a video for which isVideoMessage is false, so a single video
    // message turns the frameless layout off.
    if (files.any { file -> !(file.optString("type").startsWith("image/") || (file.optString("type").startsWith("video/") && !isVideoMessage(file))) }) return false
    return message.optJSONObject("contact") == null && message.optJSONObject("poll") == null && message.optJSONObject("custom_sticker") == null
}
