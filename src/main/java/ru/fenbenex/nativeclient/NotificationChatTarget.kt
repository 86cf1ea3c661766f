package ru.fenbenex.nativeclient

data class NotificationChatTarget(
    val account: String,
    val id: String,
    val group: Boolean,
    val messageId: String = "",
) {
    /**
     * Example: a group with id "7" gives "group_7". The account is not part of the key.
     */
    val key: String get() = "${if (group) "group" else "private"}_$id"
}

/**
 * Reads the chat a push or socket event names: account_id, chat_id, chat_type ("group" or
 * "private") and, for a new message, message_id. Null when the account or chat is missing.
 */
fun notificationChatTarget(data: Map<String, String>): NotificationChatTarget? {
    val account = data["account_id"].orEmpty()
    val id = data["chat_id"].orEmpty()
    if (account.isBlank() || id.isBlank()) return null
    return NotificationChatTarget(account, id, data["chat_type"] == "group", data["message_id"].orEmpty())
}

/**
 * A notification is dismissed when its message is covered by the read position and it arrived no
 * later than the read receipt; e.g. timestamp 10.0 with readThrough 12.0 and the default
 * readReceivedBefore gives true.
 */
fun shouldDismissReadNotification(
    notificationTimestamp: Double,
    readThrough: Double,
    notificationReceivedAt: Long,
    readReceivedBefore: Long,
): Boolean = notificationTimestamp <= readThrough && notificationReceivedAt <= readReceivedBefore
