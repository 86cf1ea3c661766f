/*
 * Runs the blocking log read on the IO dispatcher and turns its failures into a message in the
 * error state, while letting cancellation propagate.
 */
package ru.fenbenex.nativeclient

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Call

internal suspend fun CoroutineScope.collectLiveLogs(
    call: Call,
    lines: MutableState<List<String>>,
    error: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) { readLiveLogs(call, lines, error) }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // The isActive check keeps a failure caused by teardown, such as the cancelled call, from
        // being shown as an error.
        if (isActive) error.value = cause.message ?: "Ошибка журнала"
    }
}
