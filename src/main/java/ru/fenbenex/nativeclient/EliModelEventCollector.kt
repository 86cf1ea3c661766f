/*
 * Routes each incoming server event, a JSON object, to EliModel by its "type" field. Most content
 * events only call refresh, while pin and delete events first change local data and then refresh.
 * Typing events keep per-key expiry times in model.typingExpiry and publish the key set as
 * typingPeers. Session-ending events stop playback, calls, group calls and the signal link,
 * invalidate the account and then replace the whole state.
 */
package ru.fenbenex.nativeclient

import android.os.SystemClock
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class EliModelEventCollector(
    private val model: EliModel,
) : FlowCollector<JSONObject> {
    override suspend fun emit(event: JSONObject) {
        // optString gives an empty string when "type" is missing, so such events, like unknown
        // types, match no branch and are ignored.
        when (event.optString("type")) {
            "new_message", "message_edited", "contact_updated", "contact_request" -> model.refresh()

            "message_pinned" -> {
                val id = event.optString("message_id")
                model.applyPin(id, event.optBoolean("pinned"))
                model.refresh()
            }

            "message_deleted" -> {
                model.removeMessages(setOf(event.optString("message_id")))
                model.refresh()
            }

            "typing" -> {
                var senderId = event.optString("sender_id")
                val scopeId = event.optString("group_id")
                val me = model.state.value.me
                // Blank senders and the signed-in user's own typing are dropped; with no signed-in
                // user the id comparison is against null and never matches.
                if (senderId.isBlank() || senderId == me?.optString("id")) return
                // Only accept typing from a known direct chat or a member of a known group
                val exists = if (scopeId.isNotBlank()) {
                    // In a group scope the sender must appear in the "members" list of a known
                    // group chat with that id.
                    model.state.value.chats.any { chat ->
                        chat.group &&
                            chat.id == scopeId &&
                            chat.data.objects("members").any {
                                it.optString("id") == senderId
                            }
                    }
                } else {
                    // Without a group the sender's id must equal the id of a known direct chat.
                    model.state.value.chats.any {
                        !it.group && it.id == senderId
                    }
                }
                if (!exists) return
                if (scopeId.isNotBlank()) {
                    // Group typing gets a composite key, so typing in a group and in the direct
                    // chat stay separate entries.
                    senderId = groupTypingKey(scopeId, senderId)
                }
                if (event.optBoolean("active")) {
                    // The expiry uses the monotonic elapsed clock, so at 100000 ms it expires at
                    // 106000 ms, whatever the wall clock does.
                    model.typingExpiry[senderId] =
                        SystemClock.elapsedRealtime() + 6_000
                } else {
                    model.typingExpiry.remove(senderId)
                }
                // A new set copied from the map's keys is published, so state never holds the
                // mutable map itself.
                model.mutable.value = model.state.value.copy(
                    typingPeers = model.typingExpiry.keys.toSet(),
                )
            }

            "session_invalid" -> {
                // Everything is torn down before the account and cookies go, and the new AppState
                // keeps only the error, so all other fields fall back to defaults.
                model.app.voicePlayback.clear()
                model.app.calls.end()
                model.app.groupCalls.leave()
                model.app.signal.disconnect()
                model.invalidateAccount()
                model.api.cookies.clear()
                model.api.vault.put("logged_in_user", null)
                model.mutable.value = AppState(error = "Сеанс завершён. Войдите снова.")
            }

            "messages_read" -> {
                // All top-level fields are flattened to strings for notificationChatTarget.
                val eventData = event.keys().asSequence().associateWith {
                    event.optString(it)
                }
                // Notifications are cancelled only for the account that is signed in now.
                val targetMe = notificationChatTarget(eventData)?.takeIf {
                    it.account == model.state.value.me?.optString("id")
                }
                // A missing, non-numeric, NaN or infinite "read_through" value cancels nothing.
                val values = event.optString("read_through").toDoubleOrNull()
                val notificationMaximum =
                    values?.takeIf(Double::isFinite)
                if (targetMe != null && notificationMaximum != null) {
                    Notifications.cancelRead(
                        model.app,
                        targetMe,
                        notificationMaximum,
                    )
                }
            }

            "reaction_updated", "poll_updated", "group_updated", "group_deleted" ->
                model.refresh()

            "session_pin_required" -> {
                // Unlike session_invalid, the draft is saved and cookies and the stored user are
                // kept, and the new state only asks for a PIN.
                model.saveDraft()
                model.app.voicePlayback.clear()
                model.app.calls.end()
                model.app.groupCalls.leave()
                model.app.signal.disconnect()
                model.invalidateAccount()
                model.mutable.value = AppState(
                    pin = true,
                )
            }
        }
    }
}
