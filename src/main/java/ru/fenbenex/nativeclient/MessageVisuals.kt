/*
 * Decides how a chat message, given as a JSONObject, is drawn and what the user may do with it:
 * palette choice, photo and video frame sizing, large-emoji and bubble-less layouts, and edit or
 * delete rights. The layout checks share messageVisualFiles, and messageUsesBareLayout defers to
 * shouldRenderLargeEmoji, so changing what counts as an attachment affects both. Every function
 * only reads the JSON, and missing keys fall back to opt defaults rather than throwing.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

private val AnimatedEmojiCodePattern = Regex("[0-9a-f_]{1,64}")

/**
 * The mine check comes first, so the user's own messages get one palette in both dark and light
 * themes.
 */
fun messageBubblePalette(dark: Boolean, mine: Boolean): BubblePalette {
    if (mine) {
        return BubblePalette(listOf(4279725227L, 4279725227L), 4294967295L, 4282357968L, 4294113535L)
    }
    if (dark) {
        return BubblePalette(listOf(4279706163L, 4279311145L), 4293784575L, 4281615964L, 4289708245L)
    }
    return BubblePalette(listOf(4293061105L, 4292206569L), 4279707195L, 4289971934L, 4282933368L)
}

/**
 * Keeps the aspect ratio and fits inside both limits, falling back to 4x3 and the default limits
 * on bad input; 1000x500 gives scale min(0.26, 0.6) = 0.26, so 260x130. Small images are scaled up
 * too, since scale can exceed 1.
 */
fun fitPhotoFrame(width: Float, height: Float, maxWidth: Float = 260f, maxHeight: Float = 300f): Pair<Float, Float> {
    val safeWidth = width.takeIf { it.isFinite() && it > 0f } ?: 4f
    val safeHeight = height.takeIf { it.isFinite() && it > 0f } ?: 3f
    val safeMaxWidth = maxWidth.takeIf { it.isFinite() && it > 0f } ?: 260f
    val safeMaxHeight = maxHeight.takeIf { it.isFinite() && it > 0f } ?: 300f
    val scale = minOf(safeMaxWidth / safeWidth, safeMaxHeight / safeHeight)
    return safeWidth * scale to safeHeight * scale
}

/**
 * Gives an empty string when the field is absent, not a string, or fails the pattern; " AB_12 "
 * becomes "ab_12".
 */
fun messageAnimatedEmojiCode(message: JSONObject): String {
    return message.opt("animated_emoji")
        .let { it as? String }
        ?.trim()
        ?.lowercase()
        .orEmpty()
        .takeIf { it.matches(AnimatedEmojiCodePattern) }
        .orEmpty()
}

/**
 * How an animated emoji message is laid out: "emoji" unless the message names another kind, which
 * is then drawn as a sticker block.
 */
fun JSONObject.messageAnimatedEmojiKind(): String = optString("animated_emoji_kind").ifBlank { "emoji" }

/**
 * The single file object is used only when the files list is empty.
 */
private fun messageVisualFiles(message: JSONObject): List<JSONObject> =
    objects(message, "files").ifEmpty { message.optJSONObject("file")?.let { listOf(it) }.orEmpty() }

/**
 * A caption equal to the emoji itself still counts as emoji-only.
 */
fun shouldRenderLargeEmoji(message: JSONObject, emojiText: String?): Boolean {
    if (message.optBoolean("deleted") || emojiText == null) return false
    if (
        messageVisualFiles(message).isNotEmpty() ||
        message.optJSONObject("contact") != null ||
        message.optJSONObject("poll") != null ||
        message.optJSONObject("custom_sticker") != null
    ) {
        return false
    }
    val caption = message.optString("text").trim()
    return caption.isBlank() || caption == emojiText
}

/**
 * Polls and file messages return before the reply check, so a photo that is a reply can still be
 * bare.
 */
fun messageUsesBareLayout(message: JSONObject, renderedEmoji: String? = null): Boolean {
    if (message.optBoolean("deleted")) return false
    if (message.optJSONObject("poll") != null) return true
    if (messageVisualFiles(message).isNotEmpty()) {
        return message.optJSONObject("contact") == null && message.optJSONObject("custom_sticker") == null
    }
    if (
        message.optJSONObject("reply") != null ||
        message.optJSONObject("contact") != null
    ) {
        return false
    }
    if (shouldRenderLargeEmoji(message, renderedEmoji)) return true
    if (message.optString("text").isBlank() && message.optJSONObject("custom_sticker") != null) return true
    return false
}

/**
 * Needs both a video type and one of the name markers.
 */
fun isVideoMessage(file: JSONObject): Boolean {
    val type = file.optString("type")
    val name = file.optString("name")
    return type.startsWith("video/") &&
        (name.contains("кружок", ignoreCase = true) || name.startsWith("Видеосообщение_", ignoreCase = true))
}

/**
 * Blank ids never match, so an empty sender_id cannot be claimed by a user without an id.
 */
fun canDeleteMessage(user: JSONObject?, message: JSONObject): Boolean =
    user != null && (
        user.optBoolean("is_admin") ||
            user.optString("role") == "admin" ||
            (user.optString("id").isNotBlank() && user.optString("id") == message.optString("sender_id"))
        )

fun attachmentPalette(): BubblePalette =
    BubblePalette(listOf(4280300362L, 4279707195L), 4294310399L, 4282935168L, 4291090153L)

/**
 * Needs delete rights plus a plain text message whose kind is empty or message.
 */
fun canEditMessage(user: JSONObject?, message: JSONObject): Boolean =
    canDeleteMessage(user, message) &&
        !message.optBoolean("deleted") &&
        message.optString("text").isNotBlank() &&
        message.optJSONObject("custom_sticker") == null &&
        message.optJSONObject("contact") == null &&
        message.optJSONObject("poll") == null &&
        messageAnimatedEmojiCode(message).isBlank() &&
        message.optString("kind") in listOf("", "message") &&
        message.optString("sender_id") != "calendar_bot"

/**
 * Falls back to 16:9 for invalid sizes or an invalid product; 1280x720 at ratio 1 gives about
 * 1.78.
 */
fun videoDisplayAspect(width: Float, height: Float, pixelRatio: Float = 1f): Float {
    val safePixelRatio = pixelRatio.takeIf { it.isFinite() && it > 0f } ?: 1f
    return (
        if (!width.isFinite() || !height.isFinite() || width <= 0f || height <= 0f) {
            16f / 9f
        } else {
            (width / height) * safePixelRatio
        }
        ).takeIf { it.isFinite() && it > 0f }
        ?: (16f / 9f)
}

/**
 * Bounds are inclusive, so 90 and 270 count as landscape, while 0, 180 and angles outside 0..360
 * never do.
 */
fun isVideoLandscapeAngle(angle: Int): Boolean = angle in 60..120 || angle in 240..300
