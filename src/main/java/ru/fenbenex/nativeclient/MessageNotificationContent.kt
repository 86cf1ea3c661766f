/*
 * Holds the title and body text of a message notification.
 */
package ru.fenbenex.nativeclient

data class MessageNotificationContent(
    val title: String,
    val text: String,
)

/** The given title and text, or with previews off a generic "Eli" / "Новое сообщение". */
fun messageNotificationContent(title: String, text: String, showPreviews: Boolean): MessageNotificationContent =
    if (showPreviews) MessageNotificationContent(title, text) else MessageNotificationContent("Eli", "Новое сообщение")
