/*
 * Handles Firebase push events: a new token is saved in the app vault and push registration is
 * redone, and each data message is routed by its "type" field. Pushes of type secret_message, and
 * any push while no user is logged in, are dropped. Read receipts clear notifications, call pushes
 * ring or end a call, and everything else becomes a message notification unless it belongs to
 * another account or the open chat.
 */
package ru.fenbenex.nativeclient

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class EliMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val app = application as EliApplication
        app.vault.put("push_token", token)
        app.registerPush()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = application as EliApplication
        val data = message.data

        if (data["type"] == "secret_message" || app.vault.get("logged_in_user") == null) return
        if (data["type"] == "messages_read") {
            val target = notificationChatTarget(data)
            if (
                target != null
                && target.account == app.vault.get("logged_in_user")
            ) data["read_through"]?.toDoubleOrNull()?.takeIf { it.isFinite() }?.let {
                Notifications.cancelRead(app, target, it)
            }
            return
        }
        if (data["type"] == "incoming_call") {
            // A call push sent more than 75 seconds ago is ignored, e.g. one sent 80_000 ms
            // earlier returns here.
            if (System.currentTimeMillis() - message.sentTime > 75_000) return
            // Ring only if the server still reports this call as pending; failures are swallowed.
            runBlocking(Dispatchers.IO) {
                // runBlocking holds this callback until the server check ends.
                runCatching {
                    val response = app.api.request("/api/calls/incoming")
                    val pending = response.optJSONObject("call")
                    // A missing call object or a different call_id means no ringing.
                    if (pending != null && pending.optString("call_id") == data["call_id"]) Notifications.incoming(app, CallState(
                        id = pending.optString("call_id"),
                        peer = pending.optString("caller_id"),
                        name = pending.optString("caller_name"),
                        video = pending.optString("media") == "video",
                        phase = "incoming",
                    ))
                }
            }
            return
        }
        if (data["type"] == "call_ended") {
            Notifications.cancelIncoming(app, data["call_id"])
            // remoteEnd runs on the app scope, so this callback does not wait for it.
            data["call_id"]?.let { callId ->
                app.scope.launch { app.calls.remoteEnd(callId) }
            }
            return
        }

        // Skip pushes for another account and for the chat currently open on screen.
        val target = notificationChatTarget(data)
        if (
            target != null
            && (
                target.account != app.vault.get("logged_in_user")
                || (app.visible && app.vault.get("visible_chat_key") == target.key)
            )
        ) return

        val title = data["title"] ?: message.notification?.title ?: "Eli"
        val body = data["body"] ?: message.notification?.body ?: "Новое сообщение"
        // Pushes with the same tag get the same id; without tag or message id the id is 0.
        val id = (data["tag"] ?: message.messageId)?.hashCode() ?: 0
        // The timestamp is in seconds, e.g. a sentTime of 1_500 ms gives 1.5 when
        // message_timestamp is absent or unparsable.
        Notifications.message(
            app,
            title,
            body,
            id,
            data["silent"] == "1",
            target,
            data["message_timestamp"]?.toDoubleOrNull()
                ?: message.sentTime / 1000.0,
        )
    }
}
