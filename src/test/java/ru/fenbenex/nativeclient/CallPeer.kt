/*
 * Acts as the second party in call tests. The constructor creates the user on StubServer, logs in
 * over HTTP with a random device id, keeps the session cookie and opens /ws, blocking until the
 * socket opens. Socket messages arrive on OkHttp's thread and land in events; received() then
 * keeps callId, and as caller sends an offer once accepted, or as callee answers an offer. ICE
 * candidates are sent as they are gathered. The top-level helpers turn org.webrtc's callbacks into
 * CompletableFutures, so creating and setting descriptions block with five-second limits.
 */
package ru.fenbenex.nativeclient

import eli.stub.StubServer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * The other party of a call: a second user signed in over HTTPS with its own /ws socket, sending
 * and answering the call messages as its app would, with an org.webrtc peer connection for SDP.
 */
class CallPeer(val email: String, val name: String) {
    /**
     * The user id StubServer returns for the created account.
     */
    val id: String
    /**
     * Written on the socket thread and read by the test, hence a concurrent list.
     */
    val events = CopyOnWriteArrayList<JSONObject>()
    @Volatile var iceConnected = false
    /**
     * Empty until call_incoming or call_outgoing arrives; send() puts it into every message,
     * including call_start.
     */
    @Volatile var callId = ""
    /**
     * Decides whether the peer connection gets a video track; it is read only when the connection
     * is first created.
     */
    @Volatile private var video = false
    private val client = OkHttpClient()
    private val socket: WebSocket
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    /**
     * Created lazily on first use, then reused.
     */
    private var pc: PeerConnection? = null

    init {
        val device = UUID.randomUUID().toString()
        // The same password is used for the login below.
        id = StubServer.createUser(name, email.substringBefore('@'), email, "secret123", device = device)
        // The device header matches the id registered with the user, so the server sees a known
        // device.
        val login = client.newCall(Request.Builder().url("https://chat.example/auth/login").header("X-Eli-Device-Id", device)
            .post(JSONObject().put("identifier", email).put("password", "secret123").toString().toRequestBody("application/json".toMediaType())).build()).execute()
        // Keeps the first Set-Cookie's name=value pair; throws if the response sets none.
        val cookie = login.use { it.headers("Set-Cookie").first().substringBefore(';') }
        val opened = CompletableFuture<Unit>()
        socket = client.newWebSocket(Request.Builder().url("https://chat.example/ws").header("Cookie", cookie).header("X-Eli-Device-Id", device).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }
            // "pong" replies are skipped, as they are not JSON.
            override fun onMessage(webSocket: WebSocket, text: String) { if (text != "pong") received(JSONObject(text)) }
        })
        // Blocks the constructor until the socket opens, failing with a timeout after 10 s.
        opened.get(10, TimeUnit.SECONDS)
    }

    val user: JSONObject get() = JSONObject().put("id", id).put("name", name)
    fun has(type: String) = events.any { it.optString("type") == type }
    /**
     * Every message carries its type and the current callId, plus any extra pairs.
     */
    fun send(type: String, vararg fields: Pair<String, Any>) { socket.send(JSONObject().put("type", type).put("call_id", callId).apply { fields.forEach { put(it.first, it.second) } }.toString()) }
    /**
     * video is set before sending, so a connection created later gets the right tracks.
     */
    fun call(target: String, video: Boolean) = also { this.video = video }.send("call_start", "target_id" to target, "media" to if (video) "video" else "audio", "request_id" to UUID.randomUUID().toString())

    private fun received(event: JSONObject) {
        events += event
        when (event.optString("type")) {
            "call_incoming" -> { callId = event.optString("call_id"); video = event.optString("media") == "video" }
            "call_outgoing" -> callId = event.optString("call_id")
            // As the caller: the callee accepted, so this side offers.
            "call_accepted" -> { val offer = sdp { peer().createOffer(it, MediaConstraints()) }; set(true, offer); send("webrtc_offer", "sdp" to sdpJson(offer)) }
            "webrtc_offer" -> {
                set(false, SessionDescription(SessionDescription.Type.OFFER, event.getJSONObject("sdp").getString("sdp")))
                // The answer can only be created after the remote offer is set, and is sent after
                // being set locally.
                val answer = sdp { peer().createAnswer(it, MediaConstraints()) }
                set(true, answer)
                send("webrtc_answer", "sdp" to sdpJson(answer))
            }
            "webrtc_answer" -> set(false, SessionDescription(SessionDescription.Type.ANSWER, event.getJSONObject("sdp").getString("sdp")))
        }
    }

    /**
     * ICE state changes set iceConnected true only for CONNECTED; any other state sets it false
     * again.
     */
    private fun peer(): PeerConnection = pc ?: peerConnection(factory, video, { iceConnected = it == PeerConnection.IceConnectionState.CONNECTED }) { candidate ->
        send("webrtc_ice", "candidate" to JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex))
    }.also { pc = it }

    private fun set(local: Boolean, description: SessionDescription) = setSdp(peer(), local, description)
}

/**
 * The type name is lowercased, so Type.OFFER becomes "offer".
 */
internal fun sdpJson(sdp: SessionDescription): JSONObject = JSONObject().put("type", sdp.type.name.lowercase()).put("sdp", sdp.description)

/** A test party's peer connection on the org.webrtc stand-in, with an audio track and, for video, a video track. */
internal fun peerConnection(factory: PeerConnectionFactory, video: Boolean, onIceState: (PeerConnection.IceConnectionState) -> Unit = {}, onCandidate: (IceCandidate) -> Unit = {}): PeerConnection =
    factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
        // Only ICE state and candidates are forwarded; every other callback is ignored.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = onIceState(newState)
        override fun onIceCandidate(candidate: IceCandidate) = onCandidate(candidate)
        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    })!!.also { created ->
        created.addTrack(factory.createAudioTrack("peer-audio", factory.createAudioSource(MediaConstraints())), listOf("peer"))
        // false marks the video source as a camera-like source, not a screencast.
        if (video) created.addTrack(factory.createVideoTrack("peer-video", factory.createVideoSource(false)), listOf("peer"))
    }

/** Creates an offer or answer and waits for it. */
internal fun sdp(create: (SdpObserver) -> Unit): SessionDescription {
    val result = CompletableFuture<SessionDescription>()
    // Success completes the future; failure completes it with an IllegalStateException carrying
    // the error text.
    create(observer({ result.complete(it) }, { result.completeExceptionally(IllegalStateException(it)) }))
    // Waits up to 5 s; a failure surfaces as an ExecutionException, a slow answer as a
    // TimeoutException.
    return result.get(5, TimeUnit.SECONDS)
}

internal fun setSdp(pc: PeerConnection, local: Boolean, description: SessionDescription) {
    val done = CompletableFuture<Unit>()
    // Only the set callbacks matter here, so the created callback does nothing.
    val observer = observer({}, { done.completeExceptionally(IllegalStateException(it)) }) { done.complete(Unit) }
    if (local) pc.setLocalDescription(observer, description) else pc.setRemoteDescription(observer, description)
    done.get(5, TimeUnit.SECONDS)
}

/**
 * Maps the four SdpObserver callbacks to lambdas; setDone defaults to a no-op for creation.
 */
private fun observer(created: (SessionDescription) -> Unit, failed: (String?) -> Unit, setDone: () -> Unit = {}) = object : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = created(sdp)
    override fun onSetSuccess() = setDone()
    override fun onCreateFailure(error: String?) = failed(error)
    override fun onSetFailure(error: String?) = failed(error)
}
