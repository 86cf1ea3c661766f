/*
 * Keeps one signalling WebSocket open while the caller wants it, emitting incoming JSON text as
 * events and reconnecting after losses. connect opens and records a socket, and each listener
 * callback ignores any socket that is no longer the current one. lost clears state, checks the
 * session after an auth-style close, and schedules a backoff retry. networkChanged forces a fresh
 * socket, and disconnect stops everything. The wanted flag and the generation counter let a
 * pending check or retry see that it was overtaken.
 */
package ru.fenbenex.nativeclient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SignalSocket(
    private val api: EliApi,
    private val scope: CoroutineScope,
) {
    /**
     * With 64 slots of extra buffer, emit does not suspend until that many events are waiting on
     * slow collectors.
     */
    val events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)
    val connected = MutableStateFlow(false)
    private val heartbeat = SignalHeartbeat()
    private var socket: WebSocket? = null
    private var ping: Job? = null
    private var retry: Job? = null
    private var attempt = 0
    private var wanted = false
    /**
     * Bumped by connect and disconnect so that a session check started earlier can tell it is
     * stale.
     */
    private var generation = 0L

    fun connect() {
        wanted = true
        // A socket that is opening or open is reused, and only the intent flag is refreshed.
        if (socket != null) return
        generation += 1
        val request = Request.Builder().url(api.url("/ws")).build()
        val opened = api.client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                scope.launch {
                    // onOpen can arrive after the socket was replaced, so only the current socket
                    // may set connected or start pings.
                    if (socket !== ws) return@launch
                    connected.value = true
                    attempt = 0
                    heartbeat.pong()
                    ping?.cancel()
                    ping = scope.launch {
                        while (isActive) {
                            delay(20_000L)
                            // Cancelling a silent socket triggers onFailure, which routes through
                            // lost into a retry.
                            if (!heartbeat.alive()) {
                                ws.cancel()
                                return@launch
                            }
                            ws.send("ping")
                        }
                    }
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (text == "pong") {
                    if (socket === ws) heartbeat.pong()
                    return
                }
                scope.launch {
                    // runCatching drops text that is not a JSON object instead of failing the
                    // coroutine.
                    if (socket === ws) runCatching { events.emit(JSONObject(text)) }
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                scope.launch { lost(ws, response?.code == 401 || response?.code == 403) }
            }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                // 1008 is the WebSocket policy-violation close code, and it is treated like an
                // auth failure.
                scope.launch { lost(ws, code == 1008) }
            }
            // Echoing the close completes the handshake, so onClosed and then lost run.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(code, reason) }
        })
        socket = opened
    }

    private suspend fun lost(ws: WebSocket, authFailure: Boolean) {
        if (socket !== ws) return
        socket = null
        connected.value = false
        ping?.cancel()
        // On an auth failure, check the session before deciding whether to reconnect.
        if (authFailure) {
            val checkedGeneration = generation
            val session = validateSignalSession {
                retryChatRead { api.request("/auth/me") }
            }
            // If a connect or disconnect ran during the check, the result is discarded and no
            // retry is scheduled here.
            if (!wanted || generation != checkedGeneration) return
            when (session) {
                SignalSessionStatus.PIN_REQUIRED -> {
                    wanted = false
                    events.emit(json("type" to "session_pin_required"))
                    return
                }
                SignalSessionStatus.REJECTED -> {
                    wanted = false
                    events.emit(json("type" to "session_invalid"))
                    return
                }
                else -> Unit
            }
        }
        if (wanted) {
            retry?.cancel()
            // attempt++ uses the old value, so retries wait 1, 2, 4, 8 and 16 s, then 32 s capped
            // to 30 s; onOpen resets attempt to 0.
            retry = scope.launch {
                // Exponential backoff capped at 30 seconds.
                val delayMs = minOf(30_000L, 1_000L shl minOf(attempt++, 5))
                delay(delayMs)
                // wanted is checked again because disconnect may have run during the delay.
                if (wanted) connect()
            }
        }
    }

    fun networkChanged() {
        if (!wanted) return
        retry?.cancel()
        retry = null
        ping?.cancel()
        val stale = socket
        // Clearing socket before the cancel makes the old socket's callback fail the identity
        // check in lost, so no backoff retry races this connect.
        socket = null
        connected.value = false
        stale?.cancel()
        attempt = 0
        connect()
    }

    fun send(data: JSONObject) {
        // Throws when the socket is not marked connected or when OkHttp refuses to enqueue the
        // text.
        if (!connected.value || socket?.send(data.toString()) != true) {
            throw IllegalStateException("Нет соединения с сервером звонков")
        }
    }

    fun disconnect() {
        generation += 1
        wanted = false
        retry?.cancel()
        ping?.cancel()
        val stale = socket
        socket = null
        connected.value = false
        // The close callbacks are ignored because socket is already null.
        stale?.close(1000, "background")
    }
}
