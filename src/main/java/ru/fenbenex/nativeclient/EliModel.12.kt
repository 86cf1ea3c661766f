/*
 * Handles media uploads, history paging and the three ways a session ends: lock, account deletion
 * and logout. The teardown methods stop playback, calls and signalling, then replace the whole
 * state, so the UI sees a single switch.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part of the EliModel class: the upload, paging, locking, account deletion and logout
// actions. The class's other members are declared elsewhere. Members used here:
//   fun invalidateAccount()
//   fun task(block: suspend () -> Unit), with a leading Boolean parameter that has a default
//   fun saveDraft()
//   fun cancelUpload()
class EliModel(application: Application) : AndroidViewModel(application) {
    val api = EliApi(application, "https://messenger.example/app/")
    val app: EliApplication = getApplication()
    /**
     * Only this class writes here; callers read the read-only `state` view.
     */
    internal val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable.asStateFlow()
    internal val attachmentDrafts = AttachmentDraftStore(application)

    /**
     * The name falls back to the default when the query returns null or no row, and the MIME type
     * falls back to JPEG.
     */
    suspend fun mediaUpload(uri: Uri, path: String, headers: Map<String, String>): JSONObject {
        val resolver = app.contentResolver
        var name = "image.jpg"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) name = cursor.getString(0)
        }
        val mime = resolver.getType(uri) ?: "image/jpeg"
        // This throws if the calling context has no Job. The body checks that Job while streaming,
        // so cancelling the caller aborts the upload, and the progress callback discards its
        // values.
        val job = coroutineContext[Job]!!
        val body = ProgressFileBody(mime, -1L, { resolver.openInputStream(uri) ?: throw IOException("Файл недоступен") },
            { job.ensureActive() }, { _, _ -> })
        return api.binary(path, body, name, headers)
    }

    /**
     * Each page holds at most 100 messages and never marks them read. With `before` null,
     * `before_id` is omitted and the server chooses the starting point.
     */
    suspend fun historyPage(chat: Chat, before: String? = null): JSONObject =
        api.request("/messages/page", chat.pageBody().put("limit", 100).put("mark_as_read", false)
            .put("include_pinned", false).apply {
                if (before != null) put("before_id", before)
            })

    /**
     * The draft is saved first, while state still holds it. Cookies are kept except one, and every
     * other state field resets.
     */
    fun lockNow() {
        saveDraft()
        app.voicePlayback.clear()
        app.calls.end()
        app.groupCalls.leave()
        app.signal.disconnect()
        invalidateAccount()
        api.cookies.remove("ham_pin_unlock")
        api.vault.put("visible_chat_key", null)
        mutable.value = AppState(locked = true)
    }

    fun deleteAccount() {
        // Returns silently when no user is signed in.
        val ownerId = state.value.me?.optString("id") ?: return
        app.voicePlayback.clear()
        task {
            // If this request throws, the steps below don't run, and local data stays.
            api.request("/account", json("confirm" to true), "DELETE")
            // Read before the owner's drafts are cleared so their pending attachments can still be
            // released.
            val drafts = attachmentDrafts.forOwner(ownerId)
            invalidateAccount()
            cancelUpload()
            drafts.forEach { releasePendingAttachment(app, it) }
            // A failure here doesn't stop the teardown.
            runCatching { attachmentDrafts.clearOwner(ownerId) }
            app.calls.end()
            app.groupCalls.leave()
            app.signal.disconnect()
            api.cookies.clear()
            api.vault.put("logged_in_user", null)
            app.pushReady.value = false
            mutable.value = AppState()
        }
    }

    fun logout() {
        saveDraft()
        // Taken before the cookies are cleared so the server session can still be revoked
        // afterwards.
        val snapshot = api.cookies.header(api.url("/"))
        invalidateAccount()
        app.voicePlayback.clear()
        app.calls.end()
        app.groupCalls.leave()
        cancelUpload()
        app.signal.disconnect()
        api.cookies.clear()
        api.vault.put("logged_in_user", null)
        api.vault.put("visible_chat_key", null)
        app.pushReady.value = false
        mutable.value = AppState()
        // Runs on the application scope, so revocation can outlive this ViewModel and doesn't
        // delay the reset.
        app.scope.launch { api.revokeSnapshot(snapshot) }
    }

}
