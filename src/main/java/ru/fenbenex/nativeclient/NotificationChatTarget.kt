package ru.fenbenex.nativeclient

data class NotificationChatTarget(
    val account: String,
    val id: String,
    val group: Boolean,
) {
    /**
     * Example: a group with id "7" gives "group_7". The account is not part of the key.
     */
    val key: String get() = "${if (group) "group" else "private"}_$id"
}
