/*
 * Holds one account's chat screen state in a single StateFlow and drives opening, retrying,
 * leaving and paging back through a chat. Each chat switch raises chatVersion. Every coroutine
 * captures that number first and drops its result if the number has changed, so a slow page from
 * an earlier chat never lands in the current one. open and retryVisibleChat share openJob, so only
 * one first-page load runs at a time. older runs on its own and is limited by olderLoading and
 * hasMore.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class EliModel(application: Application) : AndroidViewModel(application) {
    private val api = app.api
    /**
     * Every update copies the current state, so any field that is not named keeps its value.
     */
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable.asStateFlow()
    private val removedMessages = RemovedMessages(api.vault)
    private val attachmentDrafts = AttachmentDraftStore(application)

    /**
     * Receives the merged list before the state is replaced when older messages are prepended, so
     * the view can keep its position.
     */
    var preserveHistoryViewport: ((List<JSONObject>) -> Unit)? = null

    /**
     * Raised by open and back; a load whose captured copy no longer matches is discarded.
     */
    private var chatVersion = 0L
    private var pinnedRevision = 0L
    private var openJob: Job? = null

    /** Opens a chat and loads its first page. */
    fun open(chat: Chat) {
        // saveDraft must run before the state copy, because it reads the chat and draft that are
        // still current; afterwards it would store the new chat's draft under the new key and lose
        // the old one.
        stopTyping()
        api.vault.put("visible_chat_key", chat.key)
        saveDraft()
        openJob?.cancel()
        val version = ++chatVersion
        mutable.value = state.value.copy(
            search = "",
            chat = chat,
            messages = emptyList(),
            typing = "",
            sending = false,
            draft = api.vault.get(draftKey(chat)).orEmpty(),
            pending = attachmentDrafts.get(attachmentKey(chat)).orEmpty(),
            editing = null,
            replyTo = null,
            hasMore = false,
            chatLoading = true,
            problem = "",
            olderLoading = false,
            olderProblem = "",
            pinned = emptyList()
        )
        openJob = accountScope.launch {
            val openedAt = System.currentTimeMillis()
            val revision = pinnedRevision
            try {
                val page = readPage(chat, chat.pageBody())
                // A newer open or back has replaced this chat, so the page is dropped.
                if (version != chatVersion) return@launch
                // Removed messages are filtered out before the page's pins are merged in.
                val messages = messagesWithPins(removedMessages.filter(page.objects("messages")), pagePins(page, revision))
                mutable.value = state.value.copy(
                    messages = messages,
                    pinned = pagePins(page, revision),
                    hasMore = page.optBoolean("has_more"),
                    chatLoading = false,
                    problem = ""
                )
                // Uses the time taken before the load, and runs only when the account object is
                // known.
                state.value.me?.optString("id")?.let { accountId ->
                    Notifications.cancelRead(app, NotificationChatTarget(accountId, chat.id, chat.group), readAt = openedAt)
                }
            } catch (error: Throwable) {
                // Cancellation from a replaced openJob is not treated as a failure.
                if (error !is CancellationException && version == chatVersion) {
                    mutable.value = state.value.copy(chatLoading = false, problem = userFacingError(error))
                }
            }
        }
    }

    /** Reloads the first page of the visible chat; the draft is left untouched. */
    fun retryVisibleChat() {
        val chat = state.value.chat ?: return
        // Ignores repeated taps while a load is already running.
        if (state.value.chatLoading) return
        // The version is not raised, so this retry still answers to the same chat until open or
        // back is called.
        val version = chatVersion
        val revision = pinnedRevision
        mutable.value = state.value.copy(chatLoading = true, problem = "")
        openJob?.cancel()
        openJob = accountScope.launch {
            try {
                val page = readPage(chat, chat.pageBody())
                if (version != chatVersion) return@launch
                val messages = messagesWithPins(removedMessages.filter(page.objects("messages")), pagePins(page, revision))
                mutable.value = state.value.copy(
                    messages = messages,
                    pinned = pagePins(page, revision),
                    hasMore = page.optBoolean("has_more"),
                    chatLoading = false,
                    problem = ""
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation propagates instead of being shown as an error.
                throw error
            } catch (error: Exception) {
                if (version == chatVersion) mutable.value = state.value.copy(chatLoading = false, problem = userFacingError(error))
            }
        }
    }

    /** Leaves the open chat after saving its draft. */
    fun back() {
        stopTyping()
        api.vault.put("visible_chat_key", null)
        saveDraft()
        // Makes any load still in flight, including older, discard its result.
        chatVersion += 1
        openJob?.cancel()
        mutable.value = state.value.copy(
            chat = null,
            messages = emptyList(),
            pending = emptyList(),
            draft = "",
            editing = null,
            replyTo = null
        )
    }

    /** Stores the visible chat's draft unless a message is being edited. */
    private fun saveDraft() {
        // While editing is set nothing is stored, so the vault keeps whatever draft it already
        // held.
        if (state.value.editing == null) state.value.chat?.let { api.vault.put(draftKey(it), state.value.draft) }
    }

    /** Prepends one older page of the visible chat. */
    fun older() {
        val chat = state.value.chat ?: return
        if (state.value.olderLoading || !state.value.hasMore) return
        val version = chatVersion
        // The first shown message's id is the paging cursor; with no messages there is nothing to
        // page from.
        val before = state.value.messages.firstOrNull() ?: return
        mutable.value = state.value.copy(olderLoading = true, olderProblem = "")
        task {
            try {
                val page = readPage(chat, chat.pageBody().put("before_id", before.getString("id")).put("mark_as_read", false))
                if (version != chatVersion) return@task
                val older = removedMessages.filter(page.objects("messages"))
                // Only a page that adds messages not shown yet keeps the viewport and allows further paging.
                val hadUnseen = older.any { candidate -> state.value.messages.none { it.optString("id") == candidate.optString("id") } }
                // With c and d shown and a page of a, b and c, the result is a, b, c, d;
                // distinctBy keeps the first copy, so the older page's version wins.
                val messages = (older + state.value.messages).distinctBy { it.getString("id") }
                val pinnedMessages = messagesWithPins(messages, state.value.pinned)
                if (hadUnseen) preserveHistoryViewport?.invoke(pinnedMessages)
                // A page with no unseen messages sets hasMore to false, which stops endless paging
                // over the same messages.
                mutable.value = state.value.copy(
                    messages = pinnedMessages,
                    hasMore = page.optBoolean("has_more") && hadUnseen
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                app.incidents.capture(error)
                if (version == chatVersion) mutable.value = state.value.copy(olderProblem = userFacingError(error))
            } finally {
                // Clears the flag only for the same chat version.
                if (version == chatVersion) mutable.value = state.value.copy(olderLoading = false)
            }
        }
    }

}
