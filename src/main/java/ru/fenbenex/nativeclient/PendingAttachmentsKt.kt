/*
 * Classifies attachment JSON as voice by flag, kind or file-name prefix, and labels audio with a
 * fixed voice title, the file name, or a fallback when the name is blank.
 */
@file:JvmName("PendingAttachmentsKt")

package ru.fenbenex.nativeclient

import org.json.JSONObject

fun isVoiceAttachment(file: JSONObject): Boolean {
    // Lowercasing makes the name-prefix checks case-insensitive.
    val name = file.optString("name").lowercase()
    return file.optBoolean("is_voice") ||
        file.optString("kind") == "voice" ||
        name.startsWith("voice-") ||
        name.startsWith("voice_") ||
        name.startsWith("голосовое сообщение.")
}

fun audioAttachmentTitle(file: JSONObject): String =
    when {
        isVoiceAttachment(file) -> "Голосовое сообщение"
        else -> file.optString("name").ifBlank { "Аудиофайл" }
    }
