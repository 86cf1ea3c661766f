/*
 * Holds the title and body text of a message notification.
 */
package ru.fenbenex.nativeclient

data class MessageNotificationContent(
    val title: String,
    val text: String,
)
