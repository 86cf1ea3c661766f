/*
 * Chooses the mute menu label from the chat's muted flag, offering to turn sound on when set.
 */
package ru.fenbenex.nativeclient

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ChatAppMuteLabel(chat: Chat) {
    Text(if (chat.data.optBoolean("muted")) "Включить звук уведомлений" else "Отключить звук уведомлений")
}
