/*
 * Decides from an attachment's JSON whether it is a voice message, by flag, by kind or by a
 * lowercased name prefix, and picks its title, falling back when the name is blank.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

internal fun isVoiceAttachment(file: JSONObject): Boolean {
    val name = file.optString("name").lowercase()
    return file.optBoolean("is_voice") || file.optString("kind") == "voice" ||
        name.startsWith("voice-") || name.startsWith("voice_") ||
        name.startsWith("голосовое сообщение.")
}

internal fun audioAttachmentTitle(file: JSONObject): String =
    if (isVoiceAttachment(file)) "Голосовое сообщение" else file.optString("name").ifBlank { "Аудиофайл" }
