/*
 * Keeps an active call alive with periodic pings until the owning scope ends.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun GroupCallEngine.pingWhileActive(owner: CoroutineScope) {
    delay(20_000)
    // No call id after 20 seconds means the server never answered, so the call is torn down.
    if (state.value.id.isBlank()) {
        leave()
        mutable.value = GroupCallState(status = "Сервер не ответил. Повторите звонок.")
        return
    }
    while (owner.isActive) {
        if (!rejoining) {
            runCatching { send("call_group_ping") }
        }
        // Intercom calls ping every 10 s instead of every 20 s.
        delay(if (intercom) 10_000 else 20_000)
    }
}
