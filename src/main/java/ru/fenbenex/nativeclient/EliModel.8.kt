/*
 * Holds the chat screen's state in one StateFlow and drives sending, editing and attachment
 * uploads against EliApi. send posts a new message or replaces the one being edited, then merges
 * the server's answer into the chat list. upload streams picked files in one batch and either
 * sends them at once or leaves them for the user to caption. submitAttachments uploads the queued
 * drafts one by one and then hands the results to send. Every step checks `sending`,
 * `uploadPercent`, `chatVersion` and the lifetime generation captured at its start, so work from a
 * switched chat or account does not overwrite the current state.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every write replaces the whole AppState through copy, so a later write built from an older
 * snapshot would undo fields set in between.
 */
class EliModel(application: Application) : AndroidViewModel(application) {
    val app = application as EliApplication
    /**
     * The lambda lets EliApi look up a server record in the local database by key.
     */
    val api = EliApi { app.database.servers.find(it) }
    private val lifetime = AccountLifetime()
    /**
     * Must be set before submitAttachments runs, or the launch there throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountScope: CoroutineScope

    init {
        accountScope = viewModelScope
    }
    /**
     * Holds pending attachment lists per chat key, so uploaded results survive a chat switch while
     * the upload is still running.
     */
    private val attachmentDrafts = AttachmentDraftStore()
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable
    /**
     * Captured when an operation starts and compared when it finishes, to tell whether the open
     * chat changed in the meantime.
     */
    private var chatVersion = 0L
    /**
     * Only the job launched by submitAttachments is kept here, so cancelUpload stops that job and
     * not a batch started by upload.
     */
    private var uploadJob: Job? = null

    /**
     * With preserveDraft the text is sent as a new message and the draft and reply are left in
     * place. attachmentIds decides whether the draft is cleared after a preserved send, and names
     * the queued attachments removed from the chat's queue once the message is sent.
     */
    fun send(files: List<JSONObject> = emptyList(), extra: JSONObject? = null, textOverride: String? = null, preserveDraft: Boolean = false, attachmentIds: Set<String> = emptySet()) {
        val snapshot = state.value
        val inputChat = snapshot.chat ?: return
        val inputMe = snapshot.me ?: return
        // A non-null percent means an upload is still running, and sending now would leave its
        // files behind.
        if (snapshot.uploadPercent != null) return
        // Nothing goes out when the text is blank and there are no files and no extra payload, so
        // an empty tap does nothing.
        if (snapshot.sending || ((textOverride ?: snapshot.draft).isBlank() && files.isEmpty() && extra == null)) return
        val textToSend = textOverride ?: snapshot.draft
        val editedMessage = if (preserveDraft) null else snapshot.editing
        val expectedVersion = chatVersion
        val sendKey = "${inputChat.key}:${snapshot.favoriteCategory}:$textToSend:${files.joinToString { it.optString("url") }}:${extra?.toString().orEmpty()}:${if (preserveDraft) "" else snapshot.reply?.optString("id").orEmpty()}"
        stopTyping()
        // The flag is set before the async task starts, so a second tap returns at the check above
        // instead of posting twice.
        mutable.value = state.value.copy(sending = true)
        task {
            try {
                val replacement = editedMessage
                if (replacement != null) {
                    val updated = api.updateMessage(replacement, textToSend.trim(), inputMe, files, extra)
                    updateServers(state.value.servers.updateChatMessages(inputChat.key, updated))
                    mutable.value = state.value.copy(
                        editing = if (state.value.editing == replacement) null else state.value.editing,
                        draft = if (state.value.draft == textToSend) "" else state.value.draft
                    )
                } else {
                    // The clientId combines the user id and the current millis. Favourites use it
                    // to match the server's reply to an item already shown.
                    val payload = JSONObject().put("text", textToSend.trim()).put("files", fileArray(files)).put("clientId", "android-${inputMe.optString("id")}-${System.currentTimeMillis()}")
                    if (extra != null) payload.put("automation", extra)
                    if (!preserveDraft) snapshot.reply?.optString("id")?.let { payload.put("replyToId", it) }
                    val message = api.sendMessage(inputChat, payload)
                    updateServers(state.value.servers.updateChatMessages(inputChat.key, message))
                    // The draft is cleared only if it still equals the text that was sent. Text
                    // typed while the request was running survives.
                    val shouldClearDraft = (!preserveDraft && state.value.draft == textToSend)
                        || (preserveDraft && inputChat.key == state.value.chat?.key && attachmentIds.isNotEmpty())
                    mutable.value = state.value.copy(
                        draft = if (shouldClearDraft) "" else state.value.draft,
                        reply = if (!preserveDraft) null else state.value.reply,
                        sendFailureText = null
                    )
                    if (attachmentIds.isNotEmpty()) {
                        val remaining = attachmentDrafts.get(attachmentKey(inputChat)).orEmpty().filterNot { it.id in attachmentIds }
                        attachmentDrafts.set(attachmentKey(inputChat), remaining)
                        if (inputChat.key == state.value.chat?.key) mutable.value = state.value.copy(attachments = remaining)
                    }
                    // In the self-favourites chat the message is shown as a forwarded copy of
                    // itself: it replaces the item with the same clientId or is appended. The list
                    // is sorted by createdAt, then reloaded silently.
                    if (inputChat.favoriteSelf) {
                        val optimistic = state.value.favoriteItems.toMutableList()
                        val optimisticIndex = optimistic.indexOfFirst { it.clientId == message.clientId }
                        if (optimisticIndex >= 0) optimistic[optimisticIndex] = message.copy(forwardedId = message.id, forwardedText = message.text, forwardedFrom = message.from?.name)
                        else optimistic += message.copy(forwardedId = message.id, forwardedText = message.text, forwardedFrom = message.from?.name)
                        mutable.value = mutable.value.copy(favoriteItems = optimistic.sortedBy { it.createdAt })
                        reloadFavorites(inputMe, currentId = inputChat.id, silent = true, keepCurrentOnEmpty = false)
                    }
                    // Marking read runs as its own task, so its failure cannot reach this catch
                    // block.
                    task { markRead(inputChat, inputMe) }
                }
                mutable.value = state.value.copy(sending = false, sendFailureText = null)
            } catch (error: Exception) {
                // A readable reason is taken only from a 403 body. A JSON body gives its "error"
                // field. An HTML body (starting with "<") gives the first of the two marker
                // phrases it contains, or an empty string.
                val failureText = (error as? EliHttpException)?.takeIf { it.status == 403 }?.body?.let {
                    runCatching { JSONObject(it).optString("error") }.getOrNull().orEmpty().ifBlank {
                        if (it.trimStart().startsWith("<")) listOf("Access denied", "Re-authentication needed").firstOrNull { marker -> marker in it }.orEmpty() else ""
                    }
                }
                // These two exact messages mean the request never reached the server, so a generic
                // resend hint is used when messageForFailure returns nothing.
                val dispatchFailure = error is IllegalStateException &&
                    error.message in setOf("Не удалось запустить файлы авторизованной задачи", "Некорректный ответ сервера при отправке")
                mutable.value = state.value.copy(
                    message = messageForFailure(failureText, error)
                        ?: if (dispatchFailure) "Сообщение или вложения не ушли на сервер. Проверьте соединение и отправьте их снова." else null,
                    sending = false,
                    sendFailureText = textToSend
                )
                // The chat is reloaded only if the user stayed in the same chat and account, so a
                // stale reload cannot replace another chat's data.
                if (expectedVersion == chatVersion && mutable.value.userId == lifetime.activeUserId) {
                    task { load(inputMe, silent = true) }
                }
            }
        }
    }

    fun cancelUpload() {
        uploadJob?.cancel()
    }

    fun upload(uri: Uri) = upload(listOf(uri))

    /**
     * The whole list goes out in one batch call. With a single file it is sent right away. With
     * several files it is sent right away only if there is a draft or a reply.
     */
    fun upload(uris: List<Uri>, sharedCaption: String? = null) {
        val currentChat = state.value.chat ?: return
        val uploadedBy = state.value.me ?: return
        val userId = uploadedBy.optString("id") ?: return
        // Editing blocks uploads because the message after them would be sent new rather than
        // replacing the edited one.
        if (state.value.sending || state.value.uploadPercent != null || state.value.editing != null) return
        // The generation is compared through lifetime.current before each write, so progress from
        // an old account session is dropped.
        val generation = lifetime.generation
        val expectedKey = "$userId:${currentChat.key}"
        task {
            try {
                val resolver = app.contentResolver
                val attachments = api.uploadFilesBatch(uris.mapNotNull { uri ->
                    val meta = EliApi.metaForUri(resolver, uri)
                    // The stream opens lazily and first checks that the coroutine is still active,
                    // so a cancelled batch does not open further files.
                    EliApi.UploadInput(
                        name = meta.name,
                        mime = meta.mime,
                        size = meta.size,
                        stream = {
                            currentCoroutineContext().ensureActive()
                            resolver.openInputStream(uri) ?: throw IllegalStateException("Файл недоступен")
                        }
                    )
                }) { uploaded, total ->
                    mutable.value = mutable.value.copy(
                        uploadPercent = if (total > 0) ((uploaded.toDouble() / total) * 100).toInt().coerceIn(0, 99) else null,
                        uploadingName = uris.size.toString(),
                        uploadingFileIndex = null,
                        uploadingFileTotal = null,
                        uploadingFileName = ""
                    ).takeIf { lifetime.current(generation) && mutable.value.userId == userId } ?: mutable.value
                }
                // Progress is cleared before send is called, because send returns early while
                // uploadPercent is non-null. Example: 3 of 4 bytes gives 75, and 4 of 4 is capped
                // at 99 until this line.
                mutable.value = state.value.copy(uploading = false, uploadPercent = null, uploadingName = null, uploadingFileIndex = null, uploadingFileTotal = null, uploadingFileName = "").takeIf { lifetime.current(generation) } ?: state.value
                // A shared caption on a single file becomes a nested automation object, with the
                // caption as the prompt, instead of message text.
                if (uris.size == 1) send(files = attachments, extra = sharedCaption?.let { JSONObject().put("openclaw", JSONObject().put("invocation", JSONObject().put("mode", "convert")).put("agentCommands", JSONObject().put("convert", JSONObject().put("prompt", it)))) }) else {
                    if (sharedCaption != null) {
                        // With several files the caption moves into the draft and the send sheet
                        // opens, so the user sees what will be sent with them.
                        mutable.value = mutable.value.copy(draft = sharedCaption, message = "Текст из приложения перенесён в поле ввода. Все ${attachments.size} вложений прикреплены к одному сообщению.")
                        openSendSheet(clear = false)
                    } else mutable.value = mutable.value.copy(message = "Прикреплено файлов: ${attachments.size}. Дальше можно добавить подпись и нажать «Отправить».")
                    // Auto-send happens only when there is text or a reply to attach the files to.
                    // Otherwise the files wait for the user in the attachment queue.
                    if (state.value.draft.isNotEmpty() || state.value.reply != null) {
                        mutable.value = mutable.value.copy(sending = true)
                        try {
                            val sendMe = state.value.me
                            // Sending stops if the signed-in user or the attachment owner changed
                            // during the upload. `sending` is reset only for the same generation.
                            if (sendMe == null || sendMe.optString("id") != userId || mutable.value.attachmentUserId != userId) {
                                if (lifetime.current(generation)) {
                                    mutable.value = state.value.copy(sending = false)
                                }
                                return@task
                            }
                            val files = fileArray(attachments)
                            val payload = JSONObject().put("text", state.value.draft.trim()).put("files", files).put("clientId", "android-${sendMe.optString("id")}-${System.currentTimeMillis()}")
                            state.value.reply?.optString("id")?.let { payload.put("replyToId", it) }
                            val message = api.sendMessage(currentChat, payload)
                            // If the account switched while the request ran, the result is not
                            // merged into the new account's chats.
                            if (mutable.value.userId != userId) return@task
                            updateServers(state.value.servers.updateChatMessages(currentChat.key, message))
                            // Bumping messageFocusSeq signals that focus should return to the
                            // input once the message has gone.
                            mutable.value = state.value.copy(sending = false, draft = "", reply = null, attachments = emptyList(), selectedAttachmentIds = emptySet(), messageFocusSeq = state.value.messageFocusSeq + 1, message = null)
                        } catch (sendError: Exception) {
                            mutable.value = state.value.copy(
                                sending = false,
                                message = messageForFailure(null, sendError)
                                    ?: "Файлы загружены, но отправить сообщение не удалось. Проверка подключения: нажмите «Проверить» или снова «Отправить». Детали — в журнале сервера."
                            )
                        }
                    } else {
                        // The files join the chat's queue already uploaded, so submitAttachments
                        // sends them without uploading them again.
                        val queued = attachmentDrafts.get(attachmentKey(currentChat)).orEmpty() + attachments.mapIndexed { index, file -> PendingAttachment(java.util.UUID.randomUUID().toString(), uris[index].toString(), file.optString("name"), file.optString("type"), file.optLong("size"), file) }
                        attachmentDrafts.set(attachmentKey(currentChat), queued)
                        if (currentChat.key == state.value.chat?.key) mutable.value = state.value.copy(attachments = queued)
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing
                // an error message.
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(uploading = false, uploadPercent = null, uploadingName = null, uploadingFileIndex = null, uploadingFileTotal = null, uploadingFileName = "", message = "Не удалось прикрепить файлы: ${error.message ?: "попробуйте ещё раз"}")
            } finally {
                // The upload fields are reset only when this batch still belongs to the current
                // generation. Otherwise the state is left as it is.
                lifetime.current(generation).let { current ->
                    mutable.value = state.value.copy(uploading = false, uploadPercent = null, uploadingName = null, uploadingFileIndex = null, uploadingFileTotal = null, uploadingFileName = "").takeIf { current } ?: state.value
                }
            }
        }
    }

    fun removeAttachment(id: String) {
        val currentChat = state.value.chat ?: return
        if (state.value.sending || state.value.uploadPercent != null) return
        // Matching drafts are released before being dropped from the list.
        state.value.attachments.filter { it.id == id }.forEach { releasePendingAttachment(app, it) }
        val remaining = state.value.attachments.filterNot { it.id == id }
        // The store is updated along with the visible state, so the change is kept when the user
        // leaves and returns to the chat.
        attachmentDrafts.set(attachmentKey(currentChat), remaining)
        mutable.value = state.value.copy(attachments = remaining)
    }

    fun submitAttachments() {
        val startedSnapshot = state.value
        val expectedChat = startedSnapshot.chat ?: return
        val expectedVersion = chatVersion
        val queueKey = attachmentKey(expectedChat)
        // Attachments cannot go with an edit, because send would route them to updateMessage.
        if (startedSnapshot.editing != null) {
            mutable.value = state.value.copy(message = "Завершите редактирование перед отправкой вложений")
            return
        }
        // With no attachments this is a plain text send.
        if (startedSnapshot.attachments.isEmpty()) { send(); return }
        if (startedSnapshot.sending || uploadJob?.isActive == true) return
        // Setting the percent to 0 before the launch makes send and removeAttachment refuse to run
        // while the queue uploads.
        mutable.value = state.value.copy(message = "", uploadPercent = 0)
        val workflowGeneration = lifetime.generation
        // The job is stored so cancelUpload can stop it and the isActive check above refuses a
        // second run.
        uploadJob = accountScope.launch {
            try {
                val resolver = app.contentResolver
                val uploads = ArrayList<JSONObject>()
                startedSnapshot.attachments.forEachIndexed { index, attachment ->
                    ensureActive()
                    // Attachments uploaded in an earlier, failed run are reused, so a retry
                    // uploads only the rest.
                    attachment.uploaded?.let { uploads += it; return@forEachIndexed }
                    mutable.value = state.value.copy(uploadingFileName = attachment.name)
                    // The upload body checks this job for cancellation, so cancelUpload interrupts
                    // a file in the middle of its transfer.
                    val uploadJob = coroutineContext[Job]!!
                    val request = ProgressFileBody(
                        mime = attachment.mime,
                        size = attachment.size,
                        open = { resolver.openInputStream(Uri.parse(attachment.uri)) ?: error("Файл недоступен") },
                        isCancelled = { uploadJob.ensureActive() }
                    ) { sent, total ->
                        // Overall progress across all attachments, capped below 100 until the send completes
                        val percent = (((index + if (total > 0) sent.toDouble() / total else 0.0) / startedSnapshot.attachments.size) * 100).toInt().coerceIn(0, 99)
                        // Example: the second of four files (index 1), half sent, gives (1 + 0.5)
                        // / 4 × 100 = 37.
                        if (lifetime.current(workflowGeneration)) mutable.update { it.copy(uploadPercent = percent) }
                    }
                    val uploaded = api.upload(request, attachment.name)
                    // The store is read again after each upload so the result is written into the
                    // queue's latest list, not the snapshot taken at start.
                    val drafts = attachmentDrafts.get(queueKey) ?: emptyList()
                    val updated = drafts.map { if (it.id == attachment.id) it.copy(uploaded = uploaded) else it }
                    attachmentDrafts.set(queueKey, updated)
                    // The visible list is refreshed only if the same chat is still open. Otherwise
                    // the result stays in the store only.
                    if (expectedVersion == chatVersion) mutable.value = mutable.value.copy(attachments = attachmentDrafts.get(queueKey).orEmpty())
                    uploads += uploaded
                    ensureActive()
                }
                mutable.value = mutable.value.copy(uploadPercent = null, uploadingFileName = "")
                // If the chat changed, the uploads are not sent into the wrong chat. The user is
                // told to send from the original chat.
                if (expectedVersion == chatVersion && state.value.chat?.key == expectedChat.key) {
                    // The draft captured at the start is sent, together with the attachment ids,
                    // so send clears the draft and the sent attachments afterwards.
                    send(uploads, textOverride = startedSnapshot.draft, attachmentIds = startedSnapshot.attachments.map { it.id }.toSet())
                } else {
                    mutable.value = mutable.value.copy(
                        notice = "Вложения сохранены в исходном диалоге. Нажмите отправить в нём."
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(
                    message = userFacingError(error)
                )
            } finally {
                // Only the current generation's progress is cleared, so a finished old run cannot
                // hide a newer one's progress.
                if (lifetime.current(workflowGeneration)) {
                    mutable.value = mutable.value.copy(uploadPercent = null, uploadingFileName = "")
                }
            }
        }
    }

}
