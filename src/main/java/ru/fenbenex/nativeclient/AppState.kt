/*
 * Holds the client's whole state as one immutable value: the signed-in user, chat list, open chat
 * with its messages, draft, attachments and pins, plus flags for loading, sending, uploading and
 * errors. Every field has a default, so AppState() is a complete empty starting state, and a
 * change is made by copying with new values.
 */
package ru.fenbenex.nativeclient

import org.json.JSONObject

/**
 * As a data class, copy(...) replaces only the named fields and equals compares every field. Only
 * uploadPercent, me, chat, reply and editing can be null, so code that reads them must handle
 * null.
 */
data class AppState(
    val favoriteCategories: List<JSONObject> = emptyList(),
    val favoriteCategory: String = "",
    val contactSending: Set<String> = emptySet(),
    val me: JSONObject? = null,
    val restoring: Boolean = false,
    val startupError: String = "",
    val syncProblem: String = "",
    val loading: Boolean = false,
    val error: String = "",
    val info: String = "",
    val verification: String = "",
    val pin: Boolean = false,
    val chats: List<Chat> = emptyList(),
    val requests: List<JSONObject> = emptyList(),
    val chat: Chat? = null,
    val messages: List<JSONObject> = emptyList(),
    val jumpMessageId: String = "",
    val historyFocus: Boolean = false,
    val typingPeers: Set<String> = emptySet(),
    val attachments: List<PendingAttachment> = emptyList(),
    val draft: String = "",
    val reply: JSONObject? = null,
    val editing: JSONObject? = null,
    val hasMore: Boolean = false,
    val chatLoading: Boolean = false,
    val chatLoadError: String = "",
    val olderLoading: Boolean = false,
    val olderError: String = "",
    val pinned: List<JSONObject> = emptyList(),
    val pinningIds: Set<String> = emptySet(),
    val forwarding: Boolean = false,
    val sending: Boolean = false,
    val uploadPercent: Int? = null,
    val uploadName: String = ""
)
