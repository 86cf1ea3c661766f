/*
 * Hosts the app's Compose UI and turns Android intents, permission results and device capture into
 * calls on the shared EliModel. Notification, share and incoming-call intents are parsed in
 * incoming and stored in Compose-observable fields that the UI reads. Runtime permission requests
 * go through one launcher whose callback runs the single pending afterPermission action. Photos,
 * voice notes and picked files all end in model.upload, with voice recording owned here through
 * recorder, voiceFile and recording.
 */
package ru.fenbenex.nativeclient

import android.Manifest
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.flow.receiveAsFlow

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same instance is returned across configuration changes.
     */
    internal val model: EliModel by viewModels()
    /**
     * These fields are Compose state, so writing them from incoming recomposes any UI that reads
     * them.
     */
    internal var pendingIncoming by mutableStateOf("")
    internal var pendingAnswer by mutableStateOf("")
    internal var explicitCall by mutableStateOf("")
    internal var sharedUris by mutableStateOf<List<Uri>>(emptyList())
    internal var sharedText by mutableStateOf("")
    private var photoUri: Uri? = null
    internal var videoComposer by mutableStateOf(false)
    /**
     * Set together with videoOwner when the video note composer opens, recording the chat and the
     * signed-in user id at that moment.
     */
    internal var videoTarget: Chat? = null
    internal var videoOwner: String? = null
    /**
     * Single slot holding the action to run once permissions are granted; a newer request
     * overwrites an older one that has not returned yet.
     */
    private var afterPermission: (() -> Unit)? = null
    private var recorder: MediaRecorder? = null
    private var voiceFile: File? = null
    internal var recording by mutableStateOf(false)
        private set

    /**
     * Documents and gallery picks (gallery allows up to 10 items) are passed straight to
     * model.upload.
     */
    internal val files = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> model.upload(uris) }
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val required = result.filterKeys { it != Manifest.permission.BLUETOOTH_CONNECT }
        val denied = required.isNotEmpty() && required.any { !it.value }
        if (denied) {
            val s = model.state.value
            Toast.makeText(this, "Для звонка нужен доступ к микрофону и камере", Toast.LENGTH_LONG).show()
        } else {
            afterPermission?.invoke()
        }
        // Cleared after both outcomes so an old action cannot fire on a later grant.
        afterPermission = null
    }
    /**
     * When granted the push token is refreshed; otherwise a message is placed in app.pushProblem
     * for the UI to show.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val app = model.app
        if (granted) app.refreshPushToken()
        else app.pushProblem.value = "Android не разрешил уведомления. Включите их в настройках приложения."
    }
    internal val gallery = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris -> model.upload(uris) }
    /**
     * The camera writes into the FileProvider URI prepared in takePhoto. It is uploaded only when
     * capture succeeds, and photoUri is reset either way.
     */
    private val camera = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photoUri?.let { model.upload(it) }
        photoUri = null
    }

    /**
     * Android's screen capture consent for a group call; only an accepted one reaches the engine.
     */
    private val screenCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) result.data?.let(model.app.groupCalls::screenConsented)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        incoming(intent)
        // Screens whose smallest width is at least 600dp may rotate freely; smaller screens keep
        // the orientation the activity already has.
        if (resources.configuration.smallestScreenWidthDp >= 600) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            val dark by model.app.darkTheme.collectAsStateWithLifecycle()
            EliTheme(dark) {
                val state by model.state.collectAsStateWithLifecycle()
                // Start update polling once a signed-in session is present.
                LaunchedEffect(state.me) {
                    // Keyed on state.me, so polling starts when a user signs in after the activity
                    // is already visible.
                    if (state.me != null) model.app.updates.foreground()
                }
                // The group call asks for the screen through the activity, which holds the launcher.
                LaunchedEffect(Unit) {
                    model.app.groupCalls.screenRequests.receiveAsFlow().collect { screenCapture.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent()) }
                }
                MainContent(this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
        incoming(intent)
    }

    private fun incoming(intent: Intent?) {
        if (intent?.action == "ru.fenbenex.nativeclient.OPEN_CHAT") {
            val accountId = intent.getStringExtra("notification_account").orEmpty()
            val chatId = intent.getStringExtra("notification_chat").orEmpty()
            // Opens the chat only when both account and chat ids are present; group flag and
            // message id are optional.
            if (accountId.isNotBlank() && chatId.isNotBlank()) model.notificationChat(NotificationChatTarget(accountId, chatId, intent.getBooleanExtra("notification_group", false), intent.getStringExtra("notification_message").orEmpty()))
            // Clearing the action keeps this Intent object from opening the chat again.
            intent.action = null
        }
        if (intent?.action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            val uris = arrayListOf<Uri>()
            if (Build.VERSION.SDK_INT >= 33) {
                intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(uris::add)
                intent?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let(uris::addAll)
            } else {
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
                @Suppress("DEPRECATION")
                intent?.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
            }
            // Items from clipData are merged in as well. The distinct below removes a URI that
            // appears both there and in EXTRA_STREAM.
            intent?.clipData?.let { clip -> repeat(clip.itemCount) { index -> clip.getItemAt(index).uri?.let(uris::add) } }
            // Only content URIs are kept, so a file: URI in a share is dropped.
            sharedUris = uris.filter { it.scheme == ContentResolver.SCHEME_CONTENT }.distinct()
            sharedText = intent?.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
            intent?.action = null
        }
        val value = intent?.getStringExtra("incoming_call").orEmpty()
        // The extra alone is not enough: it must match the value saved in vault under
        // incoming_notification.
        if (value.isNotBlank() && model.app.vault.get("incoming_notification") == value) {
            pendingIncoming = value
            explicitCall = value
            if (intent?.getBooleanExtra("answer_call", false) == true) pendingAnswer = value
            // setShowWhenLocked and setTurnScreenOn exist only from API 27.
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
        }
        // Removing the extras stops a repeated incoming call on the same intent from raising the
        // call again.
        intent?.removeExtra("incoming_call")
        intent?.removeExtra("answer_call")
    }

    override fun onStart() {
        super.onStart()
        model.foreground(true)
        if (model.state.value.me != null) model.app.updates.foreground()
    }
    override fun onStop() {
        // Leaving the screen discards an unfinished voice note, since send is false and the file
        // is deleted.
        if (recording) stopVoice(false)
        model.foreground(false)
        super.onStop()
    }

    /**
     * Example: on API 31+ with microphone granted and Bluetooth not, needed is
     * [BLUETOOTH_CONNECT]. The request is launched, and the callback runs the action even if it is
     * refused.
     */
    internal fun ensureCallPermissions(video: Boolean, action: () -> Unit) {
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) action() else { afterPermission = action; permissions.launch(needed.toTypedArray()) }
    }
    internal fun takePhoto() {
        // The photo file goes in cacheDir/downloads and is exposed through the packageName.files
        // FileProvider authority, so the camera app can write to it.
        val action = {
            val directory = File(cacheDir, "downloads").also { it.mkdirs() }
            val file = File(directory, "Фото_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            photoUri = uri
            camera.launch(uri)
        }
        // Only CAMERA is asked for here, and the shared callback treats its refusal as a denial.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) action()
        else { afterPermission = action; permissions.launch(arrayOf(Manifest.permission.CAMERA)) }
    }
    internal fun recordVideoNote() {
        // Recording a video note is refused while either a one-to-one or a group call is active.
        if (model.app.calls.state.value.active || model.app.groupCalls.state.value.active) {
            Toast.makeText(this, "Завершите звонок перед записью видео", Toast.LENGTH_LONG).show()
        } else ensureCallPermissions(true) {
            videoTarget = model.state.value.chat
            videoOwner = model.state.value.me?.optString("id")
            videoComposer = true
        }
    }
    internal fun voice() {
        // Acts as a toggle: a second call stops and sends the current recording.
        if (recording) stopVoice(true) else ensureCallPermissions(false) {
            // Playback is stopped first. The recorder writes 96 kbps, 48 kHz AAC into an MPEG-4
            // file, and recording becomes true only after start succeeds.
            try { model.app.voicePlayback.stop(); val directory = File(cacheDir, "downloads").also { it.mkdirs() }; val file = File(directory, "voice-${System.currentTimeMillis()}.m4a"); voiceFile = file; val created = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder(); recorder = created; created.apply { setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setAudioEncodingBitRate(96_000); setAudioSamplingRate(48_000); setOutputFile(file.absolutePath); prepare(); start() }; recording = true
            } catch (_: Throwable) { stopVoice(false); Toast.makeText(this, "Не удалось начать запись", Toast.LENGTH_LONG).show() }
        }
    }
    /**
     * The fields are cleared before stopping, so a second call finds nothing to release.
     */
    private fun stopVoice(send: Boolean) {
        val active = recorder; recorder = null; val file = voiceFile; voiceFile = null
        // MediaRecorder.stop throws when no valid data was captured, such as after a very short
        // press. ok is then false and the file is deleted instead of uploaded.
        val ok = runCatching { active?.stop() }.isSuccess
        active?.release(); recording = false
        // Upload happens only when sending was asked for, stop succeeded and the file exists; in
        // every other case the file is removed.
        if (send && ok && file != null && file.exists()) model.upload(FileProvider.getUriForFile(this, "$packageName.files", file)) else file?.delete()
    }
}
