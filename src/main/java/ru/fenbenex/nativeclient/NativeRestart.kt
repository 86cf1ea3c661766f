/*
 * Sends a restart command, then polls the server until the restart is confirmed, the link
 * recovers, or 45 seconds pass, and returns a Russian status message. Helpers classify expected
 * restart failures and judge uptime evidence.
 */
package ru.fenbenex.nativeclient

import java.io.IOException
import kotlinx.coroutines.delay

internal suspend fun observeRestart(
    target: String,
    previousUptime: Long,
    send: suspend () -> Unit,
    probe: suspend () -> Long,
    wait: suspend () -> Unit = { delay(1_500) },
    clock: () -> Long = { System.currentTimeMillis() },
    onProgress: (String) -> Unit = {},
): String {
    val started = clock()
    var accepted = false
    // Set once the connection to the server has been lost at least once.
    var interrupted = false
    try {
        send()
        accepted = true
    } catch (error: ApiException) {
        // Only 502 and 504 count as an interruption; any other API error propagates to the caller.
        if (error.status !in listOf(502, 504)) throw error
        interrupted = true
    } catch (_: IOException) {
        // A broken connection is expected when the command restarts the service.
        interrupted = true
    }
    onProgress(if (accepted) "Команда принята. Ожидаем восстановления…" else "Соединение прервано. Проверяем сервер…")

    // Number of consecutive successful probes.
    var observedAfterRestart = 0
    while (true) {
        if (clock() - started >= 45_000) {
            return if (observedAfterRestart > 0) {
                "Сервер доступен, но перезапуск не подтверждён. Проверьте системный helper и журнал"
            } else {
                "Сервер пока недоступен. Команда повторно не отправлялась; проверьте службу на сервере"
            }
        }
        wait()
        try {
            val uptime = probe()
            observedAfterRestart++
            if (target != "frpc") {
                // Elapsed time is passed in seconds, the same unit as the uptime values.
                if (restartConfirmed(previousUptime, uptime, (clock() - started) / 1_000)) {
                    return "Eli перезапущен. Сервер снова доступен"
                }
            } else if (
                observedAfterRestart >= 2 && (interrupted || clock() - started >= 6_000)) {
                return if (accepted) "Сервер доступен после команды перезапуска FRP"
                else "Связь восстановлена. Выполнение команды FRP не подтверждено; проверьте журнал сервера"
            }
        } catch (error: ApiException) {
            // Authorization failures abort; other API errors reset the streak like a lost
            // connection.
            if (error.status in listOf(401, 403)) throw error
            interrupted = true
            observedAfterRestart = 0
        } catch (_: IOException) {
            // Temporary unavailability is expected during process or tunnel reconnection.
            interrupted = true
            observedAfterRestart = 0
        }
    }
}

/**
 * Yields true only while a restart is active and the error is I/O or a 502/503/504 status.
 */
internal fun expectedRestartNetworkFailure(error: Throwable, active: Boolean): Boolean =
    active && when (error) {
        is IOException -> true
        is ApiException -> error.status in listOf(502, 503, 504)
        else -> false
    }

/**
 * With previous 100 and 10 seconds elapsed, current must be below 108. Negative uptimes never
 * confirm.
 */
internal fun restartConfirmed(previous: Long, current: Long, elapsedSeconds: Long): Boolean =
    previous >= 0L && current >= 0L && current < previous + elapsedSeconds - 2
