/*
 * Runs a mesh group call over WebRTC: every other participant gets its own PeerConnection, wrapped
 * in a Link and keyed by member id, and the signalling socket carries joins, leaves, offers,
 * answers and ICE candidates. begin sets up audio and the camera, then sends a create or join
 * request. handle consumes server events, and each call_group_state snapshot reconciles the link
 * map: links of departed members are closed and links for new ones are created, with the smaller
 * member id making the offer. WebRTC callbacks hop back onto the shared scope and check the call
 * id and link generation before touching shared maps. finish tears everything down and restores
 * the previous audio settings.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Borrows the peer connection factory, EGL context and audio routing from CallEngine, and refuses
 * to start while CallEngine reports an active call, so the two never run at once.
 */
class GroupCallEngine(private val context: Context, private val api: EliApi, internal val signal: SignalSocket, private val scope: CoroutineScope, private val calls: CallEngine) {
    private val factory get() = calls.factory
    val egl get() = calls.egl
    internal val routing get() = calls.routing
    /**
     * Single source of UI state. Most updates copy the current value, whereas assigning a fresh
     * GroupCallState() clears everything, including active and id.
     */
    internal val mutable = MutableStateFlow(GroupCallState())
    val state: StateFlow<GroupCallState> = mutable.asStateFlow()
    /**
     * At most one link per remote member. A link is replaced only after closeLink removes it, so
     * an identity check (===) against links[memberId] tells whether a coroutine still holds the
     * current link.
     */
    internal val links = mutableMapOf<String, Link>()
    private val remoteAudio = mutableMapOf<String, AudioTrack>()
    /**
     * Holds the elapsedRealtime of the last stats sample that showed incoming audio above zero for
     * that member.
     */
    internal val spokenAt = mutableMapOf<String, Long>()
    val remoteVideos = mutableMapOf<String, VideoTrack>()
    /**
     * Connected and lost sets are copied into state on ICE changes, on each snapshot and on every
     * heartbeat tick; a member moves between them as its ICE state changes.
     */
    private val connectedPeers = mutableSetOf<String>()
    private val lostPeers = mutableSetOf<String>()
    private var iceServers = emptyList<PeerConnection.IceServer>()
    private var heartbeat: Job? = null
    private var operation: Job? = null
    private var audioSource: AudioSource? = null
    private var mic: AudioTrack? = null
    var localVideo: VideoTrack? = null
        private set
    private var source: VideoSource? = null
    internal var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    /**
     * Screen sharing: the consent the activity handed on, kept until CallService runs with the
     * mediaProjection type, then the capture, its source and the track sent in place of the camera.
     */
    private var screenConsent: Intent? = null
    private var screenCapturer: ScreenCapturerAndroid? = null
    private var screenHelper: SurfaceTextureHelper? = null
    private var screenSource: VideoSource? = null
    private var screenTrack: VideoTrack? = null
    /** Asks the activity to show Android's screen capture consent. */
    internal val screenRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * True only between the audio setup in prepare and the restore in finish, so oldMode and
     * oldSpeaker are written back only after they were actually captured.
     */
    private var configured = false
    private var oldMode = AudioManager.MODE_NORMAL
    private var oldSpeaker = false
    /**
     * Set by rejoin and cleared on a state event showing our own joined_id, on a failed send, or
     * in finish. While it is set, our own join in a snapshot rebuilds every link.
     */
    internal var rejoining = false
    internal val intercom get() = (context.applicationContext as EliApplication).intercom.state.value.enabled
    internal val self get() = api.vault["logged_in_user"].orEmpty()
    internal val sounds = GroupCallSounds(context, scope) { (context.applicationContext as EliApplication).intercom.state.value.sounds }
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * Built once so that finish can pass the same request object to abandonAudioFocusRequest.
     * Focus changes are ignored.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener {}.build()

    init {
        // Poll WebRTC statistics of every link while a call is active.
        scope.launch {
            while (isActive) {
                if (mutable.value.active) {
                    val callId = mutable.value.id
                    links.toMap().forEach { (memberId, link) ->
                        runCatching {
                            link.pc.getStats { report ->
                                scope.launch {
                                    if (mutable.value.id == callId && links[memberId] === link) {
                                        // A report with an inbound-rtp audioLevel of 0.02 marks
                                        // the member as speaking; a missing or non-numeric
                                        // audioLevel counts as 0.0.
                                        val speaking = report.statsMap.values.any { stats ->
                                            stats.type == "inbound-rtp" && ((stats.members["audioLevel"] as? Number)?.toDouble() ?: 0.0) > 0.0
                                        }
                                        if (speaking) spokenAt[memberId] = SystemClock.elapsedRealtime()
                                    }
                                }
                            }
                        }
                    }
                }
                delay(600)
            }
        }
        scope.launch {
            // Turning the intercom option off ends any active group call.
            context.applicationContext.let { it as EliApplication }.intercom.state.collect { opts ->
                if (!opts.enabled && mutable.value.active) leave()
            }
        }
        // Route every signalling event through the group call handler.
        scope.launch {
            signal.events.collect { event ->
                try {
                    handle(event)
                } catch (error: CancellationException) {
                    throw error
                } catch (ignored: Exception) {
                }
            }
        }
        scope.launch {
            // When the socket reports it is connected again during an established call (the call
            // id is known), rejoin asks the server to re-add us.
            signal.connected.collect { restored ->
                if (restored && mutable.value.active && mutable.value.id.isNotBlank()) rejoin()
            }
        }
    }

    fun participantVolume(uid: String, value: Float) {
        // The volume is applied to the live track if there is one, and is also kept in
        // state.volumes so that track() can apply it when the member's audio arrives later.
        val volume = normalizedParticipantVolume(value)
        remoteAudio[uid]?.setVolume(volume.toDouble())
        mutable.value = mutable.value.copy(volumes = mutable.value.volumes + (uid to volume))
    }

    fun start(group: JSONObject, video: Boolean) {
        val groupId = group.optString("id")
        val joinId = group.optString("_call_id")
        // Joining needs a group id or an existing call id (_call_id); with neither, nothing
        // happens. A missing name falls back to a default label.
        if (groupId.isBlank() && joinId.isBlank()) return
        begin(groupId, group.optString("name", "Группа"), video, "call_group_join", json("group_id" to groupId, "media" to if (video) "video" else "audio", "join_call_id" to joinId))
    }

    fun startContacts(ids: List<String>, video: Boolean) {
        // Requires 1 to 5 distinct ids; for example ["a","a"] fails the distinct check. On failure
        // the state is inactive and carries only a status message.
        if (ids.size !in 1..5 || ids.distinct().size != ids.size) {
            mutable.value = GroupCallState(status = "Выберите от 1 до 5 разных контактов")
            return
        }
        begin("", "Групповой звонок", video, "call_group_create", json(
                "participant_ids" to JSONArray(ids), "media" to if (video) "video" else "audio"))
    }

    private fun begin(groupId: String, name: String, video: Boolean, messageType: String, payload: JSONObject) {
        // Ignored while either engine is active. The state becomes active at once, before prepare
        // runs, so a repeated start is rejected.
        if (mutable.value.active || calls.state.value.active) return
        mutable.value = GroupCallState(
            groupId = groupId, name = name, video = video, active = true,
            invite = false, status = "Подключение…")
        // Kept so that finish can cancel an unfinished setup.
        operation = scope.launch {
            try {
                // The 15 s limit covers the config fetch, device setup and the initial send
                // together. The heartbeat starts only after all three succeed.
                withTimeout(15_000) {
                    prepare(video)
                    send(messageType, payload)
                }
                // Each second the connected and lost sets are copied into state, picking up
                // changes made outside the places that publish them directly.
                heartbeat = scope.launch {
                    while (isActive && mutable.value.active) {
                        mutable.value = mutable.value.copy(connected = connectedPeers.toSet(), recovering = lostPeers.toSet())
                        delay(1_000)
                    }
                }
            } catch (error: CancellationException) {
                // A timeout is a CancellationException subclass, so it is caught here first. Only
                // a timeout is treated as a failure; any other cancellation, such as finish
                // cancelling operation, propagates.
                if (error !is TimeoutCancellationException) throw error
                finish()
                mutable.value = GroupCallState(status = "Нет связи с сервером")
            } catch (error: Exception) {
                // Any other failure in setup or sending tears the call down and shows a readable
                // error message.
                finish()
                mutable.value = GroupCallState(status = userFacingError(error))
            }
        }
    }

    internal suspend fun prepare(video: Boolean) {
        val config = api.request("/api/calls/config")
        // A server entry may list urls as an array or as one string; a single string is wrapped in
        // a one-element list. Missing username or credential become empty strings.
        iceServers = objects(config, "iceServers").map { ice ->
            val urls = ice.optJSONArray("urls")?.let { array -> (0 until array.length()).map(array::getString) }
                ?: listOf(ice.getString("urls"))
            PeerConnection.IceServer.builder(urls).setUsername(ice.optString("username")).setPassword(ice.optString("credential")).createIceServer()
        }
        ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("video", video))
        // The current mode and speaker state are saved before anything changes. configured is set
        // right after, so finish restores them even if a later step throws.
        oldMode = audio.mode
        oldSpeaker = audio.isSpeakerphoneOn
        configured = true
        audio.requestAudioFocus(focus)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        routing.start(video)
        audioSource = factory.createAudioSource(MediaConstraints())
        mic = factory.createAudioTrack("group-audio", audioSource)
        // The mic follows the muted flag of the state set by begin.
        mic?.setEnabled(!mutable.value.muted)
        if (video) {
            val enumerator = Camera2Enumerator(context)
            // Prefers a front camera, then any camera, and otherwise throws, which begin's catch
            // turns into finish plus a status message.
            val camera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull() ?: error("Нет камеры")
            mutable.value = mutable.value.copy(frontCamera = enumerator.isFrontFacing(camera))
            capturer = enumerator.createCapturer(camera, null)
            helper = SurfaceTextureHelper.create("GroupCamera", egl.eglBaseContext)
            source = factory.createVideoSource(false)
            capturer!!.initialize(helper, context, source!!.capturerObserver)
            // Captures at 640x480, 24 fps.
            capturer!!.startCapture(640, 480, 24)
            localVideo = factory.createVideoTrack("group-video", source)
        }
    }

    /**
     * Returns the existing link if there is one. A new link captures the current call id and a
     * fresh generation in its callbacks, so events from a connection that has since been replaced
     * are dropped.
     */
    private fun link(memberId: String): Link {
        links[memberId]?.let { return it }
        val callId = mutable.value.id
        val generation = UUID.randomUUID().toString()
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering lets new candidates appear after a route change without building
            // a new connection.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val connection = factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                scope.launch {
                    // A candidate is forwarded only while the call id is unchanged; target_id
                    // tells the server which member it is for.
                    if (mutable.value.id == callId) send("call_group_ice", json("target_id" to memberId, "candidate" to json(
                        "sdpMLineIndex" to candidate.sdpMLineIndex, "sdpMid" to candidate.sdpMid, "candidate" to candidate.sdp)))
                }
            }
            // Both track callbacks go to track(); a second report for the same member simply
            // overwrites the map entry.
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) { track(memberId, callId, generation, receiver.track()) }
            override fun onTrack(transceiver: RtpTransceiver) { track(memberId, callId, generation, transceiver.receiver.track()) }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                scope.launch {
                    // Ignores state changes from a previous call or from a link that has been
                    // replaced.
                    if (mutable.value.id != callId || links[memberId]?.generation != generation) return@launch
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                            // Reaching CONNECTED or COMPLETED cancels any pending recovery, marks
                            // the peer connected and plays the joined sound.
                            links[memberId]?.recovery?.cancel(); links[memberId]?.recovery = null
                            connectedPeers.add(memberId); lostPeers.remove(memberId); sounds.event("joined")
                        }
                        // FAILED starts ICE-restart recovery. DISCONNECTED only marks the peer
                        // lost and cancels recovery, leaving ICE to reconnect or fail on its own.
                        PeerConnection.IceConnectionState.FAILED -> { connectedPeers.remove(memberId); lostPeers.add(memberId); recover(memberId) }
                        PeerConnection.IceConnectionState.DISCONNECTED -> { links[memberId]?.recovery?.cancel(); links[memberId]?.recovery = null; connectedPeers.remove(memberId); lostPeers.add(memberId) }
                        PeerConnection.IceConnectionState.CLOSED -> { connectedPeers.remove(memberId); lostPeers.add(memberId) }
                        else -> {}
                    }
                    mutable.value = mutable.value.copy(connected = connectedPeers.toSet(), recovering = lostPeers.toSet())
                }
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: org.webrtc.DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        }) ?: error("Не удалось создать соединение")
        // Local tracks are added when the link is created, so every offer or answer on it carries
        // our audio and, in video calls, our camera, or the screen while it is shared.
        mic?.let { connection.addTrack(it, listOf("group-stream")) }
        (screenTrack ?: localVideo)?.let { connection.addTrack(it, listOf("group-stream")) }
        val link = Link(connection, generation = generation)
        links[memberId] = link
        return link
    }

    private fun track(memberId: String, callId: String, generation: String, received: MediaStreamTrack?) {
        // An audio track gets the saved per-member volume, or 1f if none is saved. A video track
        // bumps revision so the UI re-reads remoteVideos.
        if (received is AudioTrack) scope.launch {
            if (mutable.value.id != callId || links[memberId]?.generation != generation) return@launch
            remoteAudio[memberId] = received
            val saved = mutable.value.volumes[memberId] ?: 1f
            received.setVolume(saved.toDouble()) }
        if (received is VideoTrack) {
            scope.launch {
                if (mutable.value.id == callId && links[memberId]?.generation == generation) {
                    remoteVideos[memberId] = received
                    mutable.value = mutable.value.copy(revision = mutable.value.revision + 1)
                }
            }
        }
    }

    /**
     * Restart ICE on every group link after a network route change.
     */
    fun networkChanged() {
        // Works only in an established call. Each connected member moves to lost with one lost
        // sound, and any recovery is cancelled and restarted so its attempt count and time limit
        // start over.
        if (!mutable.value.active || mutable.value.id.isBlank()) return
        links.keys.toList().forEach { memberId ->
            if (connectedPeers.remove(memberId)) { lostPeers.add(memberId); sounds.event("lost") }
            links[memberId]?.recovery?.cancel(); links[memberId]?.recovery = null
            recover(memberId)
        }
        mutable.value = mutable.value.copy(status = "Смена сети. Восстанавливаем связь…", connected = connectedPeers.toSet(), recovering = lostPeers.toSet())
    }

    /**
     * Time of the last rejoin request, used to throttle repeats.
     */
    private var lastNetworkRecovery = 0L
    internal fun rejoin() {
        if (!mutable.value.active || mutable.value.id.isBlank()) return
        val now = SystemClock.elapsedRealtime()
        // While a rejoin is pending, further requests within 3 s are dropped: reconnects at 0 ms
        // and 1500 ms send once, and a third at 3200 ms sends again.
        if (rejoining && now - lastNetworkRecovery < 3_000) return
        rejoining = true
        lastNetworkRecovery = now
        // Rejoins by group and current call id and reports the intercom flag. A failed send clears
        // rejoining, so the next reconnect tries immediately.
        runCatching { send("call_group_join", json("group_id" to mutable.value.groupId, "join_call_id" to mutable.value.id, "intercom" to intercom)) }
            .onFailure { rejoining = false }
    }

    /** Retries ICE restart offers on one link until the recovery limit passes or the link is replaced. */
    private fun recover(memberId: String) {
        val link = links[memberId] ?: return
        // Does nothing if the member has no link, and never runs two recoveries for the same link.
        if (link.recovery?.isActive == true) return
        link.recovery = scope.launch {
            val started = SystemClock.elapsedRealtime()
            var attempt = 0
            // Loops until the call ends, the link is replaced, or callRecoveryLimit(intercom) has
            // elapsed. Each attempt waits callRecoveryDelay(attempt), then sends an ICE-restart
            // offer with a 10 s timeout. Timeouts and errors are swallowed so that retries
            // continue, while an outside cancellation from closeLink or CONNECTED ends the job.
            while (mutable.value.active && links[memberId] === link && SystemClock.elapsedRealtime() - started < callRecoveryLimit(intercom)) {
                delay(callRecoveryDelay(attempt++))
                mutable.value = mutable.value.copy(status = "Восстановление связи · попытка $attempt")
                try {
                    withTimeout(10_000) { offer(memberId, true) }
                } catch (error: CancellationException) {
                    if (error !is TimeoutCancellationException) throw error
                } catch (ignored: Exception) {
                }
            }
            // The offline notice appears only when the time limit, not replacement or call end,
            // stopped the loop.
            if (mutable.value.active && links[memberId] === link) mutable.value = mutable.value.copy(status = "Участник пока вне сети. Остальные продолжают звонок.")
        }
    }

    /**
     * Muting disables the mic track without removing it from any connection, then announces the
     * new state to the server.
     */
    fun mute() { val muted = !mutable.value.muted; mic?.setEnabled(!muted); mutable.value = mutable.value.copy(muted = muted); publishMediaState() }

    /**
     * Invite contacts to an already-running group call.
     */
    fun inviteContacts(ids: List<String>) {
        val current = mutable.value
        if (!current.active || current.id.isBlank()) return
        val existing = current.members.mapTo(mutableSetOf()) { it.optString("id") }
        // The total is capped at 6 members: with 4 in the call, at most 2 ids are accepted. Empty,
        // duplicate or already-present ids are rejected with a status message.
        if (ids.isEmpty() || ids.distinct().size != ids.size || ids.size > 6 - current.members.size || ids.any(existing::contains)) {
            mutable.value = current.copy(status = "Состав звонка изменился. Обновите выбор участников.")
            return
        }
        runCatching { send("call_group_add_participants", json("participant_ids" to JSONArray(ids))) }
            .onFailure { mutable.value = mutable.value.copy(status = "Нет связи с сервером. Повторите приглашение.") }
    }

    fun switchCamera() {
        val current = mutable.value
        if (!current.active || !current.video) return
        val activeCapturer = capturer ?: return
        // Both callbacks check that the capturer is unchanged, so a switch that completes after
        // finish or in a later call is ignored. A failed switch only bumps revision.
        activeCapturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(front: Boolean) {
                scope.launch {
                    if (mutable.value.active && capturer === activeCapturer) {
                        mutable.value = mutable.value.copy(frontCamera = front)
                    }
                }
            }
            override fun onCameraSwitchError(message: String) {
                scope.launch {
                    if (mutable.value.active && capturer === activeCapturer) {
                        mutable.value = mutable.value.copy(revision = mutable.value.revision + 1)
                    }
                }
            }
        })
    }

    /**
     * Off to on asks the activity for Android's consent first (screenConsented follows); on to off
     * puts the camera back and drops the mediaProjection type from CallService.
     */
    fun toggleScreen() {
        if (!mutable.value.active) return
        if (!mutable.value.screenOn) { screenRequests.trySend(Unit); return }
        stopScreen()
        ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("video", mutable.value.video))
    }

    /** The user allowed the capture: CallService restarts as a mediaProjection service, then calls captureScreen. */
    internal fun screenConsented(data: Intent) {
        if (!mutable.value.active || mutable.value.screenOn) return
        screenConsent = data
        ContextCompat.startForegroundService(context, Intent(context, CallService::class.java).putExtra("video", mutable.value.video).putExtra("screen", true))
    }

    /**
     * Captures the screen into a screencast source and sends its track on every link: in place of
     * the camera where a camera track is sent, otherwise as a new track with a fresh offer.
     */
    internal fun captureScreen() {
        val data = screenConsent ?: return
        screenConsent = null
        if (!mutable.value.active || mutable.value.screenOn) return
        lateinit var capturer: ScreenCapturerAndroid
        // Android's own controls can end the projection too.
        capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            override fun onStop() { scope.launch { if (screenCapturer === capturer) stopScreen() } }
        })
        screenCapturer = capturer
        screenHelper = SurfaceTextureHelper.create("GroupScreen", egl.eglBaseContext)
        val source = factory.createVideoSource(true).also { screenSource = it }
        capturer.initialize(screenHelper, context, source.capturerObserver)
        val screen = context.resources.displayMetrics
        capturer.startCapture(screen.widthPixels, screen.heightPixels, 15)
        val track = factory.createVideoTrack("group-screen", source).also { screenTrack = it }
        links.forEach { (memberId, link) ->
            val camera = link.pc.senders.firstOrNull { it.track()?.id() == "group-video" }
            if (camera != null) camera.setTrack(track, false)
            else { link.pc.addTrack(track, listOf("group-stream")); scope.launch { runCatching { offer(memberId, false) } } }
        }
        mutable.value = mutable.value.copy(screenOn = true)
    }

    /** Stops the capture and puts the camera track, where there is one, back in place of the screen. */
    private fun stopScreen() {
        runCatching { screenCapturer?.stopCapture() }
        screenCapturer?.dispose(); screenCapturer = null
        links.values.forEach { link -> link.pc.senders.firstOrNull { it.track()?.id() == "group-screen" }?.setTrack(localVideo, false) }
        screenTrack?.dispose(); screenTrack = null
        screenSource?.dispose(); screenSource = null
        screenHelper?.dispose(); screenHelper = null
        mutable.value = mutable.value.copy(screenOn = false)
    }

    /**
     * Announces camera as on only in a video call with the local track enabled.
     */
    fun camera() { val enabled = !mutable.value.camera; localVideo?.setEnabled(enabled); mutable.value = mutable.value.copy(camera = enabled); publishMediaState() }
    /**
     * The state is reset first so begin's active check passes, then the call is joined by the
     * invite's group id and call id.
     */
    fun accept() { sounds.stopIncoming(); val current = mutable.value; mutable.value = GroupCallState(); start(json("id" to current.groupId, "name" to current.name, "_call_id" to current.id), current.video) }
    fun dismiss() { sounds.stopIncoming(); if (mutable.value.active) leave() else mutable.value = GroupCallState() }

    /**
     * Sends leave only once a call id is known and ignores a failed send, then always tears down.
     */
    fun leave() {
        if (mutable.value.id.isNotBlank()) runCatching { send("call_group_leave") }
        finish()
    }

    /**
     * Invites and errors are handled at any time; every other event needs an active call.
     */
    internal suspend fun handle(event: JSONObject) {
        when (event.optString("type")) {
            "call_group_invite" -> {
                // Busy means in a group call, in a one-to-one call, or already showing this same
                // invite.
                val busy = mutable.value.active || calls.state.value.active || mutable.value.id == event.optString("call_id")
                if (busy) return
                sounds.stopIncoming(); sounds.incoming()
                mutable.value = GroupCallState(
                    id = event.optString("call_id"), groupId = event.optString("group_id"),
                    name = event.optString("name"), video = event.optString("media") == "video",
                    active = false, invite = true, callerName = event.optString("caller_name"),
                    callerId = event.optString("caller_id"))
                return
            }
            "call_group_error" -> {
                // fatal defaults to true, so only an explicit false keeps the call and just shows
                // the message.
                if (!event.optBoolean("fatal", true)) {
                    mutable.value = mutable.value.copy(status = event.optString("message"))
                    return
                }
                val callId = event.optString("call_id")
                // A fatal error with no call_id, or with our call id, ends the call and keeps its
                // message as the status.
                if (callId.isBlank() || event.optString("call_id") == mutable.value.id) {
                    val message = event.optString("message"); finish(); mutable.value = GroupCallState(status = message)
                }
                return
            }
            else -> {
                if (!mutable.value.active) return
                if (event.optString("type") == "call_group_state") {
                    // Snapshots must match our group, and once a call id is known, our call. The
                    // first snapshot after begin supplies the call id.
                    if (event.optString("group_id") != mutable.value.groupId) return
                    if (mutable.value.id.isNotBlank() && event.optString("call_id") != mutable.value.id) return
                    val members = objects(event, "participants")
                    val ids = members.map { it.optString("id") }.toSet()
                    // If our own id is missing from the participants, we are no longer in the
                    // call, so it is torn down.
                    if (!ids.contains(self)) { finish(); return }
                    // True for the first snapshot or the one confirming our rejoin; in either case
                    // media state is announced after the links are set up.
                    val initialProjection = mutable.value.id.isBlank() || (rejoining && event.optString("joined_id") == self)
                    val previous = mutable.value.members.map { it.optString("id") }.toSet()
                    val joined = event.optString("joined_id")
                    // After our own rejoin or resume, every link is closed and rebuilt below. When
                    // another member resumed, only that member's link is rebuilt.
                    if ((rejoining && joined == self) || (event.optBoolean("resumed") && joined == self)) {
                        // After our own rejoin or resume every old link is rebuilt.
                        links.keys.toList().forEach { called ->
                            lostPeers.add(called); closeLink(called) }
                        rejoining = false
                    } else if (event.optBoolean("resumed")) { if (joined.isNotBlank() && joined != self) { lostPeers.add(joined); closeLink(joined) } }
                    // Members present before but missing now play the left sound and drop out of
                    // the lost set.
                    if (ids != previous) previous.filterNot(ids::contains).forEach { if (it != self) { sounds.event("left"); lostPeers.remove(it) } }
                    mutable.value = mutable.value.copy(
                        id = event.optString("call_id"), members = members,
                        status = if (members.size == 1) "Ожидаем участников…" else if (ids == previous) mutable.value.status else "В звонке")
                    links.keys.toList().filterNot(ids::contains).forEach(::closeLink)
                    ids.forEach {
                        if (it != self && !links.containsKey(it)) {
                            // The lexicographically smaller id offers: with self a1 and member b2,
                            // a1 sends the offer and b2 waits, so both sides never offer at once.
                            link(it); if (self < it) offer(it, false)
                        }
                    }
                    mutable.value = mutable.value.copy(connected = connectedPeers.toSet(), recovering = lostPeers.toSet())
                    if (initialProjection) publishMediaState()
                    return
                }
            }
        }
        // Every remaining event type must carry our call id.
        if (event.optString("call_id") != mutable.value.id) return
        if (event.optString("type") == "call_group_participants_invited") {
            mutable.value = mutable.value.copy(status = "Приглашения отправлены")
            return
        }
        val sender = event.optString("sender_id")
        // Only listed members are accepted. link() creates a link if an offer arrives before our
        // own snapshot built one.
        if (mutable.value.members.none { it.optString("id") == sender }) return
        val link = link(sender)
        when (event.optString("type")) {
            "call_group_offer" -> link.lock.withLock {
                // When both sides offered at once, the smaller id keeps its own offer and the
                // other side rolls its offer back and answers.
                if (link.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    if (self < sender) return@withLock
                    description(link.pc, true, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
                }
                description(link.pc, false, SessionDescription(SessionDescription.Type.OFFER, event.getJSONObject("sdp").getString("sdp")))
                link.ready = true; link.ice.forEach(link.pc::addIceCandidate); link.ice.clear()
                val answer = sdp(link.pc, false, false)
                description(link.pc, true, answer)
                if (links[sender] === link) {
                    send("call_group_answer", json("target_id" to sender, "sdp" to json("type" to "answer", "sdp" to answer.description)))
                }
            }
            "call_group_restart" -> if (self < sender) offer(sender, true)
            "call_group_answer" -> link.lock.withLock {
                description(link.pc, false, SessionDescription(SessionDescription.Type.ANSWER, event.getJSONObject("sdp").getString("sdp")))
                link.ready = true; link.ice.forEach(link.pc::addIceCandidate); link.ice.clear()
            }
            "call_group_ice" -> {
                val item = event.getJSONObject("candidate")
                val candidate = IceCandidate(item.optString("sdpMid"), item.optInt("sdpMLineIndex"), item.getString("candidate"))
                // Candidates that arrive before any remote description are buffered in link.ice
                // and added once an offer or answer has been applied.
                if (link.ready) link.pc.addIceCandidate(candidate) else link.ice.add(candidate)
            }
        }
    }

    internal suspend fun offer(member: String, restart: Boolean) {
        val link = link(member)
        link.lock.withLock {
            // For a restart, a pending local offer is rolled back so a fresh one can be created.
            // Any other non-stable state, such as HAVE_REMOTE_OFFER, skips the offer.
            if (restart && link.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                description(link.pc, true, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
            }
            if (link.pc.signalingState() != PeerConnection.SignalingState.STABLE) return@withLock
            val offer = sdp(link.pc, true, restart)
            description(link.pc, true, offer)
            if (links[member] === link) {
                send("call_group_offer", json("target_id" to member, "sdp" to json("type" to "offer", "sdp" to offer.description)))
            }
        }
    }

    /**
     * Turns createOffer or createAnswer into a suspend call. A restart adds the IceRestart
     * constraint, and a creation failure resumes with an exception.
     */
    private suspend fun sdp(connection: PeerConnection, offer: Boolean, restart: Boolean = false) = suspendCancellableCoroutine<SessionDescription> { continuation ->
        val constraints = MediaConstraints().apply {
            if (restart) mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        val observer = object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription) {
                continuation.resume(description) {}
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String) {
                continuation.resumeWithException(IllegalStateException("Signalling failure $error"))
            }
            override fun onSetFailure(error: String) {}
        }
        if (offer) connection.createOffer(observer, constraints)
        else connection.createAnswer(observer, constraints)
    }

    /**
     * Suspends until setting the local or remote description succeeds; a failure resumes with an
     * exception that the caller sees.
     */
    private suspend fun description(connection: PeerConnection, local: Boolean, body: SessionDescription) = suspendCancellableCoroutine<Unit> { continuation ->
        val observer = object : SdpObserver {
            override fun onSetSuccess() { continuation.resume(Unit) {} }
            override fun onSetFailure(error: String) {
                continuation.resumeWithException(IllegalStateException("Signalling failure $error"))
            }
            override fun onCreateSuccess(description: SessionDescription) {}
            override fun onCreateFailure(error: String) {}
        }
        if (local) connection.setLocalDescription(observer, body) else connection.setRemoteDescription(observer, body)
    }

    /**
     * Adds type and the current call id to the given object itself before sending, overwriting any
     * existing keys of those names.
     */
    internal fun send(type: String, data: JSONObject = JSONObject()) = signal.send(data.put("type", type).put("call_id", mutable.value.id))
    /**
     * Sent only once a call id is known; a send failure is ignored.
     */
    private fun publishMediaState() {
        if (mutable.value.id.isNotBlank()) {
            runCatching {
                send(
                    "call_group_media_state",
                    json("muted" to mutable.value.muted,
                        "camera" to (mutable.value.video && mutable.value.camera)),
                )
            }
        }
    }

    /**
     * Closes and disposes one link and drops that member's tracks, speaking time and connected
     * flag. lostPeers is left untouched, so the member stays listed as lost until it reconnects or
     * leaves.
     */
    private fun closeLink(memberId: String) {
        links.remove(memberId)?.let { it.recovery?.cancel(); it.pc.close(); it.pc.dispose() }
        remoteVideos.remove(memberId); remoteAudio.remove(memberId); spokenAt.remove(memberId); connectedPeers.remove(memberId)
    }

    private fun finish() {
        // The ended sound plays only if a call was active. A second call finds everything null and
        // configured false, so it only resets the state.
        val hadConnection = mutable.value.active
        sounds.stop()
        if (hadConnection) sounds.event("ended")
        rejoining = false
        // Jobs are cancelled before the links close, so no recovery or heartbeat touches disposed
        // connections.
        connectedPeers.clear(); lostPeers.clear(); heartbeat?.cancel(); operation?.cancel()
        links.values.forEach { link -> link.recovery?.cancel(); link.pc.close(); link.pc.dispose() }
        links.clear(); remoteVideos.clear(); remoteAudio.clear(); spokenAt.clear()
        screenConsent = null; stopScreen()
        // A throwing stopCapture does not stop the rest of the teardown.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        helper?.dispose(); helper = null
        localVideo?.dispose(); localVideo = null
        source?.dispose(); source = null
        mic?.dispose(); mic = null; audioSource?.dispose(); audioSource = null
        // Audio mode, speaker and focus are restored only if prepare saved them.
        if (configured) {
            routing.stop()
            audio.mode = oldMode; audio.isSpeakerphoneOn = oldSpeaker; audio.abandonAudioFocusRequest(focus); configured = false
        }
        context.stopService(Intent(context, CallService::class.java))
        mutable.value = GroupCallState()
    }
    /**
     * Per-member connection state: candidates buffered until a description is applied (ready), the
     * running recovery job, a mutex serializing offer and answer exchanges, and the generation
     * that link() sets to the value its callbacks captured.
     */
    internal data class Link(val pc: PeerConnection, val ice: MutableList<IceCandidate> = mutableListOf(), var ready: Boolean = false, var recovery: Job? = null, val lock: Mutex = Mutex(), val generation: String = UUID.randomUUID().toString())
}
