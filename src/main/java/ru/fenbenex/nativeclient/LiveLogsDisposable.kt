/*
 * Cancels the HTTP call first, which breaks off a pending blocking read, then the job; either ref
 * may still hold null.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import okhttp3.Call

class LiveLogsDisposable(
    private val call: Ref.ObjectRef<Call?>,
    private val job: Ref.ObjectRef<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        call.element?.cancel()
        job.element?.cancel()
    }
}
