/*
 * Runs one-to-one audio and video calls over WebRTC: a signalling socket carries call control, SDP
 * and ICE messages, and a StateFlow of CallState shows the phase to the UI. An outgoing call goes
 * from start through call_outgoing (ringing) to call_accepted, after which the caller prepares the
 * peer connection and sends the offer. An incoming call goes through presentIncoming and accept,
 * which prepare media and send call_accept, and handle then answers the caller's offer. ICE state
 * from the peer observer drives recover, which retries ICE restarts. Every ending path funnels
 * into finish, which frees media, restores audio settings and resets the state.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.DataChannel

/**
 * Holds at most one call at a time; the nullable media fields are non-null only between prepare
 * and finish, and every public action checks the current phase or call id before acting.
 */
class CallEngine(
    private val context: Context,
    private val api: EliApi,
    val signal: SignalSocket,
    internal val scope: CoroutineScope
) {
    /**
     * The single source of truth for the call; each transition replaces the whole value, usually
     * by copy of state.value, and finish resets it to an empty CallState.
     */
    internal val mutable = MutableStateFlow(CallState())
    val state = mutable.asStateFlow()
    /**
     * One EGL context is shared by the encoder and decoder factories and the camera's
     * SurfaceTextureHelper, and is public so renderers can draw tracks in the same context.
     */
    val egl: EglBase = EglBase.create()
    private val audio = context.getSystemService(AudioManager::class.java)
    internal val factory: PeerConnectionFactory
    private var peer: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var localAudio: AudioTrack? = null
    /**
     * Readable from outside so views can attach renderers; set in prepare and cleared in finish.
     */
    var localVideo: VideoTrack? = null; private set
    /**
     * Assigned from the peer observer when a remote video track arrives; mediaRevision in the state
     * is bumped at the same time so observers notice the new track.
     */
    var remoteVideo: VideoTrack? = null; internal set
    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    /**
     * The job run by accept; a new accept cancels the old one, and so does finish.
     */
    internal var operation: Job? = null
    /**
     * Sends call_ping every 20 seconds once media is prepared, until finish cancels it.
     */
    private var heartbeat: Job? = null
    /**
     * First the 75 second ringing limit from start, then the 45 second media limit from prepare,
     * which replaces it.
     */
    private var timeout: Job? = null
    /**
     * The single running ICE-restart loop; recover checks isActive so a second loop is never
     * started alongside it.
     */
    private var recovery: Job? = null
    /**
     * Set true when ICE reports CONNECTED and false when recovery begins; the recovery loop reads
     * it to stop early.
     */
    private var mediaConnected = false
    internal val routing: CallAudioRoutes get() = (context.applicationContext as EliApplication).callAudio
    private val intercom: Boolean get() = (context.applicationContext as EliApplication).intercom.state.value.enabled
    private val journal: CallHistoryStore get() = (context.applicationContext as EliApplication).callHistory
    /**
     * Captured when a call starts or is presented, then passed to every later journal call so all
     * history writes for this call go to the same owner.
     */
    private var journalOwner = ""
    private val outgoingTone = OutgoingCallTone(scope)
    /**
     * Focus is requested in configureAudio and abandoned in finish; the same request object must
     * be used for both.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build())
        .setOnAudioFocusChangeListener { change ->
            if (change < 0) outgoingTone.stop()
            else if (change == AudioManager.AUDIOFOCUS_GAIN && state.value.outgoing && state.value.phase in listOf("starting", "ringing")) {
                outgoingTone.start()
            }
        }
        .build()
    /**
     * Mode and speaker state from before the call, restored by finish.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    private var previousSpeaker = false
    /**
     * Guards configureAudio so it runs once per call; without it the second call from prepare
     * would save MODE_IN_COMMUNICATION as the previous mode.
     */
    private var audioConfigured = false
    // ICE candidates that arrive before the remote description is set
    private val earlyIce = mutableListOf<IceCandidate>()
    /**
     * Becomes true once a remote description is set; until then incoming candidates go to earlyIce
     * and are applied by flushIce.
     */
    private var remoteReady = false

    init {
        // WebRTC must be initialized before any factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        // Each signal event is handled in turn; any exception thrown by handle goes to
        // operationFailure, which may start recovery instead of ending the call.
        scope.launch { signal.events.collect { event -> runCatching { handle(event) }.onFailure { operationFailure(it) } } }
    }

    /**
     * Returns without action when a call or a group call is already active; with the socket down
     * it only shows a message state and creates no history.
     */
    fun start(user: JSONObject, video: Boolean) {
        if (state.value.active) return
        if ((context.applicationContext as EliApplication).groupCalls.state.value.active) return
        if (!signal.connected.value) {
            mutable.value = CallState(status = "Нет соединения с сервером звонков")
            return
        }
        // The local UUID is both the history key and the request_id; the state has no call id
        // until the server's call_outgoing supplies one, so an end before then sends nothing.
        val callId = UUID.randomUUID().toString()
        journalOwner = api.vault.get("logged_in_user").orEmpty()
        journal.start(journalOwner, CallRecord(callId, user.optString("id"), user.displayName(), video, true, System.currentTimeMillis()))
        // The speaker defaults to on for video calls and off for audio calls.
        mutable.value = CallState(historyId = callId, peer = user.optString("id"), name = user.displayName(), video = video, outgoing = true, phase = "starting", status = "Вызов…", speaker = video)
        try {
            // The foreground service starts before audio is touched; if Android refuses it the
            // call fails at once.
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("video", video))
        } catch (error: RuntimeException) {
            fail("Android не разрешил запустить звонок. Откройте приложение и проверьте разрешения микрофона и камеры.")
            return
        }
        try {
            configureAudio(video)
            outgoingTone.start()
        } catch (error: RuntimeException) { fail(callFailure(error)); return }
        runCatching { signal.send(json("type" to "call_start", "target_id" to user.optString("id"), "media" to if (video) "video" else "audio", "request_id" to callId)) }.onFailure { fail(callFailure(it)) }
        timeout?.cancel()
        // After 75 seconds still starting or ringing, end cancels the call: call_cancel when
        // ringing, nothing sent when no server id exists yet.
        timeout = scope.launch { delay(75_000); if (state.value.phase in listOf("starting", "ringing")) end() }
    }

    fun presentIncoming(call: CallState) {
        // Another active call with a different id wins; a repeat presentation of the same call is
        // passed on to mayPresentIncoming with the current id and phase.
        if (state.value.active && state.value.id != call.id) return
        if (!mayPresentIncoming(state.value.id, state.value.phase, call.id)) return
        journalOwner = api.vault.get("logged_in_user").orEmpty()
        journal.start(journalOwner, CallRecord(call.id, call.peer, call.name, call.video, false, System.currentTimeMillis()))
        mutable.value = call.copy(historyId = call.id, phase = "incoming", status = "Входящий звонок")
    }
    /**
     * Ignores end notices for any call other than the current one.
     */
    fun remoteEnd(id: String) { if (state.value.id == id) finish() }
    fun serviceFailure() = fail("Не удалось начать звонок. Разрешите приложению доступ к микрофону и камере.")
    /**
     * Clears a leftover failure message only when no call is in progress.
     */
    fun clearStatus() { if (!state.value.active) mutable.value = CallState() }

    /**
     * Valid only from the incoming phase; the phase moves to answering at once, so a second tap
     * returns early.
     */
    fun accept() {
        val call = state.value
        if (call.phase != "incoming") return
        mutable.value = call.copy(phase = "answering", status = "Подключение к серверу…")
        Notifications.cancelIncoming(context, call.id)
        operation?.cancel()
        operation = scope.launch {
            runCatching {
                signal.connect()
                awaitCallSignal(signal.connected)
                // The call may have ended while the socket connected; this cancellation is skipped
                // by the error filter below, so it produces no failure message.
                if (state.value.id != call.id) throw CancellationException("Звонок завершён")
                prepare(call)
                if (state.value.id == call.id) {
                    mutable.value = state.value.copy(phase = "connecting", status = "Соединение…")
                    signal.send(json("type" to "call_accept", "call_id" to call.id))
                    journal.answer(journalOwner, call.historyId)
                }
            }.exceptionOrNull()?.let { error ->
                if (state.value.id == call.id && (error !is CancellationException || error is TimeoutCancellationException)) {
                    fail(if (error is TimeoutCancellationException) "Нет соединения с сервером звонков. Повторите вызов." else callFailure(error))
                }
            }
        }
    }

    /**
     * Records the call as declined before finish, and only sends call_reject when the call has a
     * server id.
     */
    fun reject() { journal.finish(journalOwner, state.value.historyId, "declined"); state.value.id.takeIf { it.isNotEmpty() }?.let { runCatching { signal.send(json("type" to "call_reject", "call_id" to it)) } }; finish() }
    /**
     * An incoming call not yet answered is declined through reject; a ringing outgoing call is
     * withdrawn with call_cancel; any other call with an id gets call_end; teardown happens even if
     * sending fails.
     */
    fun end() { if (state.value.phase == "incoming") return reject(); state.value.takeIf { it.id.isNotEmpty() }?.let { runCatching { signal.send(json("type" to if (it.outgoing && it.phase == "ringing") "call_cancel" else "call_end", "call_id" to it.id)) } }; finish() }
    /**
     * Only flips the state and enables the track if it exists; prepare reads the muted flag when
     * it creates the track, so muting before media is ready still applies.
     */
    fun mute() { val muted = !state.value.muted; localAudio?.setEnabled(!muted); mutable.value = state.value.copy(muted = muted) }
    /**
     * Writes the speaker setting directly; finish later restores the value saved before the call.
     */
    fun speaker() { val value = !state.value.speaker; @Suppress("DEPRECATION") audio.isSpeakerphoneOn = value; mutable.value = state.value.copy(speaker = value) }
    fun camera() { val enabled = !state.value.camera; localVideo?.setEnabled(enabled); mutable.value = state.value.copy(camera = enabled) }
    /**
     * Has no effect until a camera capturer exists, which happens only for video calls after
     * prepare.
     */
    fun switchCamera() { capturer?.switchCamera(null) }

    /**
     * Global events are handled first; every other type needs a call_id that matches the current
     * call.
     */
    internal suspend fun handle(event: JSONObject) {
        when (event.optString("type")) {
            "session_invalid" -> { if (state.value.active) fail("Сеанс завершён"); return }
            "call_incoming" -> {
                // While a group call runs, a new one-to-one call is rejected on the server without
                // being shown.
                if ((context.applicationContext as EliApplication).groupCalls.state.value.active) {
                    runCatching { signal.send(json("type" to "call_reject", "call_id" to event.optString("call_id"))) }
                    return
                }
                if (state.value.active && state.value.id != event.optString("call_id")) return
                val call = CallState(id = event.optString("call_id"), peer = event.optString("caller_id"), name = event.optString("caller_name", "Контакт"), video = event.optString("media") == "video", phase = "incoming", status = "Входящий звонок")
                presentIncoming(call)
                // Shows the notification only if presentIncoming accepted the call and moved it to
                // incoming.
                if (state.value.phase == "incoming") Notifications.incoming(context, call)
            }
            "call_outgoing" -> if (state.value.phase == "starting") {
                journal.rekey(journalOwner, state.value.historyId, event.optString("call_id"))
                mutable.value = state.value.copy(id = event.optString("call_id"), historyId = event.optString("call_id"), phase = "ringing", status = "Ожидание ответа…")
            }
            "call_busy", "call_error" -> {
                val detail = event.optString("message", if (event.optString("type") == "call_busy") "Контакт занят" else "Не удалось подключить звонок")
                // The detail comes from the event or a default for busy or error, and is passed
                // through safeActionDetail before it is shown.
                fail(safeActionDetail(detail))
            }
            else -> {
            // Drops events for other or ended calls, and events with no call id.
            val id = event.optString("call_id"); if (id.isEmpty() || id != state.value.id) return
            when (event.optString("type")) {
                "call_cancelled", "call_rejected", "call_ended" -> finish()
                "call_accepted" -> { outgoingTone.stop(); journal.answer(journalOwner, state.value.historyId); timeout?.cancel(); val call = state.value; mutable.value = call.copy(phase = "connecting", status = "Соединение…"); if (call.outgoing) { prepare(call); offer(false) } }
                "webrtc_restart_request" -> if (state.value.outgoing && peer != null) offer(true)
                "webrtc_offer" -> {
                    val call = state.value
                    // The callee normally prepared in accept; this covers an offer arriving first.
                    if (peer == null) prepare(call)
                    setDescription(false, SessionDescription(SessionDescription.Type.OFFER, event.getJSONObject("sdp").getString("sdp")))
                    // Buffered candidates can be applied only after the remote description is set,
                    // so they are flushed here before the answer is made.
                    remoteReady = true; flushIce()
                    val answer = createSdp(false)
                    setDescription(true, answer)
                    signal.send(json("type" to "webrtc_answer", "call_id" to id, "sdp" to json("type" to "answer", "sdp" to answer.description)))
                }
                "webrtc_answer" -> { setDescription(false, SessionDescription(SessionDescription.Type.ANSWER, event.getJSONObject("sdp").getString("sdp"))); remoteReady = true; flushIce() }
                "webrtc_ice" -> {
                    val item = event.getJSONObject("candidate")
                    val candidate = IceCandidate(item.optString("sdpMid"), item.optInt("sdpMLineIndex"), item.getString("candidate"))
                    // Candidates that arrive before the remote description are kept and applied
                    // later by flushIce.
                    if (remoteReady) peer?.addIceCandidate(candidate) else earlyIce.add(candidate)
                }
                }
            }
        }
    }

    private fun configureAudio(video: Boolean) {
        // Runs once per call, before audio mode or focus change, so the saved values are the ones
        // from before the call.
        if (audioConfigured) return
        previousMode = audio.mode; previousSpeaker = audio.isSpeakerphoneOn; audioConfigured = true
        audio.requestAudioFocus(focus); audio.mode = AudioManager.MODE_IN_COMMUNICATION
        routing.start(video)
    }

    /**
     * Returns at once when a peer already exists, so calling it from accept and again from an
     * offer builds media only once.
     */
    private suspend fun prepare(call: CallState) {
        if (peer != null) return
        val config = api.request("/api/calls/config")
        // The config request suspends; if the call ended meanwhile, this cancellation stops the
        // build before any media is created.
        if (state.value.id != call.id) throw CancellationException("Звонок завершён")
        configureAudio(call.video)
        ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("video", call.video))
        audioSource = factory.createAudioSource(MediaConstraints())
        localAudio = factory.createAudioTrack("eli-audio", audioSource).also { it?.setEnabled(!state.value.muted) }
        if (call.video) {
            val enumerator = Camera2Enumerator(context)
            // Prefers a front camera, then any camera, and fails the call when none exist.
            val name = enumerator.deviceNames.firstOrNull(enumerator::isFrontFacing)
                ?: enumerator.deviceNames.firstOrNull()
                ?: error("Камера недоступна")
            capturer = enumerator.createCapturer(name, null)
            helper = SurfaceTextureHelper.create("EliCamera", egl.eglBaseContext)
            videoSource = factory.createVideoSource(false)
            capturer!!.initialize(helper, context, videoSource!!.capturerObserver)
            // Asks for 1280×720 at 30 fps; the capturer may adjust this to what the device
            // supports.
            capturer!!.startCapture(1280, 720, 30)
            localVideo = factory.createVideoTrack("eli-video", videoSource).also { it?.setEnabled(state.value.camera) }
        }
        val servers = config.objects("iceServers").map { server ->
            val urls = server.optJSONArray("urls")?.let { array -> List(array.length()) { array.getString(it) } } ?: listOf(server.getString("urls"))
            PeerConnection.IceServer.builder(urls).setUsername(server.optString("username")).setPassword(server.optString("credential")).createIceServer()
        }
        // Continual gathering keeps producing candidates after network changes, which the
        // ICE-restart recovery depends on.
        val rtc = PeerConnection.RTCConfiguration(servers).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN; continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY }
        // Captured so ICE callbacks and jobs stay tied to this call even after the state moves on.
        val callId = call.id
        peer = factory.createPeerConnection(rtc, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) { scope.launch { runCatching { signal.send(json("type" to "webrtc_ice", "call_id" to callId, "candidate" to json("candidate" to candidate.sdp, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex))) }.onFailure { operationFailure(it) } } }
            // Both track callbacks publish a remote video track on the scope and bump
            // mediaRevision; audio tracks play without any handling here.
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) { (receiver.track() as? VideoTrack)?.let { track -> scope.launch { remoteVideo = track; mutable.value = state.value.copy(mediaRevision = state.value.mediaRevision + 1) } } }
            override fun onTrack(transceiver: RtpTransceiver) { (transceiver.receiver.track() as? VideoTrack)?.let { track -> scope.launch { remoteVideo = track; mutable.value = state.value.copy(mediaRevision = state.value.mediaRevision + 1) } } }
            // Observer callbacks arrive on a WebRTC thread; the work is relaunched on scope so
            // state and fields change there.
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                scope.launch {
                    when (newState) {
                        PeerConnection.IceConnectionState.CONNECTED -> {
                            mediaConnected = true
                            recovery?.cancel()
                            recovery = null
                            mutable.value = state.value.copy(
                                phase = "active",
                                status = ""
                            )
                        }
                        // A dropped or failed connection starts the ICE-restart loop rather than
                        // ending the call.
                        PeerConnection.IceConnectionState.DISCONNECTED,
                        PeerConnection.IceConnectionState.FAILED -> recover(callId)
                        else -> Unit
                    }
                }
            }
            override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(channel: DataChannel) = Unit
            override fun onRenegotiationNeeded() = Unit
        }) ?: error("Не удалось создать медиасоединение")
        // Both tracks share one stream id, so the remote side receives them as a single stream.
        peer!!.addTrack(localAudio, listOf("eli-stream")); localVideo?.let { peer!!.addTrack(it, listOf("eli-stream")) }
        // Reads the speaker back after audio routing has started, so the state shows the route
        // actually in use.
        mutable.value = state.value.copy(speaker = audio.isSpeakerphoneOn)
        Notifications.cancelIncoming(context)
        heartbeat?.cancel(); heartbeat = scope.launch { while (isActive) { delay(20_000); runCatching { signal.send(json("type" to "call_ping", "call_id" to callId)) } } }
        // Replaces the ringing limit: if ICE is not active within 45 seconds, the call fails.
        timeout?.cancel(); timeout = scope.launch { delay(45_000); if (state.value.id == callId && state.value.phase != "active") fail("Не удалось установить медиасоединение") }
    }

    /**
     * Cancels any running recovery so that a fresh loop starts with attempt zero and a full time
     * budget.
     */
    fun networkChanged() {
        if (!state.value.active || peer == null) return
        recovery?.cancel()
        recovery = null
        recover(state.value.id)
    }

    private fun recover(callId: String) {
        // The message updates on every call, even when a loop is already running and no new one
        // starts.
        mediaConnected = false
        mutable.value = state.value.copy(status = "Восстановление соединения…")
        if (recovery?.isActive == true) return
        recovery = scope.launch {
            val started = SystemClock.elapsedRealtime()
            var attempt = 0
            // The time budget depends on whether intercom mode is enabled and is measured on the
            // monotonic clock, so wall-clock changes do not affect it.
            while (SystemClock.elapsedRealtime() - started < callRecoveryLimit(intercom)) {
                delay(callRecoveryDelay(attempt))
                // Stops quietly when the call changed or ICE reconnected during the wait.
                if (state.value.id != callId || mediaConnected) return@launch
                attempt++
                mutable.value = state.value.copy(status = "Восстановление связи · попытка $attempt")
                try {
                    // On the caller, each attempt gets 10 seconds to create and set a local
                    // ICE-restart offer.
                    if (state.value.outgoing) withTimeout(10_000) {
                        createSdp(true, iceRestart = true).let { offer ->
                            setDescription(true, offer)
                        }
                    }
                    // The caller sends a fresh restart offer; offer rolls back the local offer
                    // just set, since the state is then HAVE_LOCAL_OFFER. The callee asks the
                    // caller instead.
                    if (state.value.outgoing) offer(true) else signal.send(json("type" to "webrtc_restart_request", "call_id" to callId))
                } catch (error: CancellationException) {
                    // A timed-out attempt lets the loop go on; any other cancellation, such as
                    // finish cancelling the job, is rethrown and ends the loop.
                    if (error is TimeoutCancellationException) Unit else throw error
                } catch (_: Exception) {
                    Unit
                }
            }
            // Once the budget is used up with no reconnect, the call is failed and torn down.
            if (state.value.id == callId && !mediaConnected) {
                fail("Не удалось восстановить связь. Звонок завершён.")
            }
        }
    }

    /**
     * Applies buffered candidates in arrival order; without a peer they are dropped by the clear.
     */
    private fun flushIce() { earlyIce.forEach { peer?.addIceCandidate(it) }; earlyIce.clear() }
    private suspend fun offer(iceRestart: Boolean) {
        val callId = state.value.id
        // A local offer still pending, for example one left by recover, is rolled back so the new
        // ICE-restart offer can take its place.
        if (iceRestart && peer?.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            setDescription(true, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
        }
        val offer = createSdp(true, iceRestart)
        setDescription(true, offer)
        // The call may have changed while the SDP steps were suspended; then the offer is not
        // sent.
        if (state.value.id == callId) signal.send(json("type" to "webrtc_offer", "call_id" to callId, "sdp" to json("type" to "offer", "sdp" to offer.description)))
    }
    /**
     * Turns the callback-based createOffer or createAnswer into a suspending call that resumes
     * with the description or throws on failure.
     */
    private suspend fun createSdp(isOffer: Boolean, iceRestart: Boolean = false): SessionDescription = suspendCancellableCoroutine { continuation ->
        val observer = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) = continuation.resume(description)
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String?) = continuation.resumeWithException(IllegalStateException(error ?: "SDP"))
            override fun onSetFailure(error: String?) = Unit
        }
        val constraints = MediaConstraints()
        if (iceRestart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        // With no peer, for example after finish, the caller gets an exception instead of waiting
        // forever.
        val connection = peer ?: return@suspendCancellableCoroutine continuation.resumeWithException(IllegalStateException("Медиасоединение закрыто"))
        if (isOffer) connection.createOffer(observer, constraints) else connection.createAnswer(observer, constraints)
    }
    /**
     * Same bridge for applying a local or remote description; it resumes with Unit once the peer
     * accepts it.
     */
    private suspend fun setDescription(local: Boolean, description: SessionDescription) = suspendCancellableCoroutine<Unit> { continuation ->
        val observer = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = Unit
            override fun onSetSuccess() = continuation.resume(Unit)
            override fun onCreateFailure(error: String?) = Unit
            override fun onSetFailure(error: String?) = continuation.resumeWithException(IllegalStateException(error ?: "SDP"))
        }
        val connection = peer ?: return@suspendCancellableCoroutine continuation.resumeWithException(IllegalStateException("Медиасоединение закрыто"))
        if (local) connection.setLocalDescription(observer, description) else connection.setRemoteDescription(observer, description)
    }

    // During an established call or ongoing recovery, errors trigger reconnection instead of ending the call
    private fun operationFailure(error: Throwable) {
        // Failures during a live call start recovery rather than ending it.
        if (peer != null && state.value.active) {
            if (state.value.phase == "active") {
                recover(state.value.id)
                return
            }
            // Before the call is active, recovery is used only when one is already running or the
            // socket is down; anything else fails the call.
            if (recovery?.isActive == true || !signal.connected.value) {
                recover(state.value.id)
                return
            }
        }
        fail(callFailure(error))
    }

    /**
     * Reports the error as an incident, then turns it into the message shown to the user.
     */
    internal fun callFailure(error: Throwable): String {
        (context.applicationContext as? EliApplication)?.incidents?.capture(error)
        return userFacingError(error)
    }

    /**
     * finish resets the state to empty, so the failure message is set afterwards and stays visible
     * until clearStatus or a new call.
     */
    internal fun fail(message: String) { state.value.id.takeIf { it.isNotEmpty() }?.let { runCatching { signal.send(json("type" to "call_end", "call_id" to it)) } }; finish(); mutable.value = CallState(status = message) }
    private fun finish() {
        outgoingTone.stop()
        // The outcome is outgoing or missed by direction; reject records declined first.
        journal.finish(journalOwner, state.value.historyId, if (state.value.outgoing) "outgoing" else "missed")
        // Cancels all jobs, closes and disposes the peer, and resets ICE buffering so the next
        // call starts with no leftover candidates.
        operation?.cancel(); heartbeat?.cancel(); timeout?.cancel(); recovery?.cancel(); recovery = null; mediaConnected = false; peer?.close(); peer?.dispose(); peer = null; remoteReady = false; earlyIce.clear()
        // A failing stopCapture is ignored so the rest of the media objects are still disposed.
        runCatching { capturer?.stopCapture() }; capturer?.dispose(); capturer = null; helper?.dispose(); helper = null; localVideo?.dispose(); localVideo = null; remoteVideo = null; videoSource?.dispose(); videoSource = null; localAudio?.dispose(); localAudio = null; audioSource?.dispose(); audioSource = null
        // Restores the saved mode and speaker and gives up focus only if this call changed them.
        if (audioConfigured) { routing.stop(); audio.mode = previousMode; @Suppress("DEPRECATION") audio.isSpeakerphoneOn = previousSpeaker; audio.abandonAudioFocusRequest(focus); audioConfigured = false }
        // Stops the foreground service, clears any incoming notification and empties the state.
        context.stopService(Intent(context, CallService::class.java)); Notifications.cancelIncoming(context); mutable.value = CallState()
    }
}
