/*
 * Uploads a user-picked ZIP to the server and writes progress, the server's preview and status
 * text into Compose state. The account is checked before and after the network call. A streaming
 * body reopens the document, checks for cancellation and reports bytes sent. Cancellation clears
 * the preview and is rethrown. Other failures clear it and show an error unless
 * isAuthenticationFailure takes them.
 */
package ru.fenbenex.nativeclient

import android.content.ContentResolver
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun uploadServerZip(
    file: ServerZipDocument,
    api: ServerUpdatesApi,
    model: EliModel,
    owner: String,
    resolver: ContentResolver,
    progressState: MutableLongState,
    previewState: MutableState<ServerUpdatePreview?>,
    messageState: MutableState<String>,
    onExpiredState: State<() -> Unit>,
    errorState: MutableState<String>,
    uploadingState: MutableState<Boolean>,
) {
    try {
        // An account switch is raised as cancellation so the cancel branch resets the preview and
        // message.
        if (!isStillOwner(model, owner)) throw CancellationException("account changed")
        // Captured here so the body's check lambda tests this coroutine's job wherever the body
        // calls it.
        val context = currentCoroutineContext()
        val body = ServerZipBody(
            file.size,
            { openDocumentStream(resolver, file) },
            { context.ensureActive() },
            { bytes, _ -> progressState.longValue = bytes },
        )
        val uploaded = api.upload(body)
        // Rechecked so a preview is never shown to a different account.
        if (!isStillOwner(model, owner)) throw CancellationException("account changed")
        previewState.value = uploaded
        messageState.value = "Пакет проверен сервером. Для установки нужно отдельное подтверждение."
    } catch (cancellation: CancellationException) {
        previewState.value = null
        messageState.value = "Загрузка отменена"
        throw cancellation
    } catch (exception: Exception) {
        previewState.value = null
        if (!exception.isAuthenticationFailure(onExpiredState)) {
            errorState.value = exception.displayError()
        }
    } finally {
        // Runs on success, failure and cancellation alike.
        uploadingState.value = false
    }
}

private fun openDocumentStream(
    resolver: ContentResolver,
    file: ServerZipDocument,
): InputStream =
    resolver.openInputStream(file.uri)
        ?: throw IOException("Файл недоступен. Выберите ZIP заново.")
