/*
 * Cleanup returned from a disposable effect. It cancels any running upload, releases the selected
 * document and ends the model's expected restart when the effect leaves composition.
 */
package ru.fenbenex.nativeclient

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ServerUpdatesDisposable(
    private val model: EliModel,
    private val uploadJobState: MutableState<Job?>,
    private val documentState: MutableState<ServerZipDocument?>,
    private val resolver: ContentResolver,
) : DisposableEffectResult {
    override fun dispose() {
        uploadJobState.value?.cancel()
        releaseDocument(resolver, documentState.value)
        model.endExpectedRestart()
    }
}
