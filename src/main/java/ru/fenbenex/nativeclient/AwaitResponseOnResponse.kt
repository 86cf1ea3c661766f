/*
 * Closes any Response passed to it, releasing its body, and ignores the cause and coroutine
 * context given with it.
 */
package ru.fenbenex.nativeclient

import kotlin.coroutines.CoroutineContext
import okhttp3.Response

private object AwaitResponseOnResponse : ((Throwable, Response, CoroutineContext) -> Unit) {
    override fun invoke(cause: Throwable, value: Response, context: CoroutineContext) {
        value.close()
    }
}
