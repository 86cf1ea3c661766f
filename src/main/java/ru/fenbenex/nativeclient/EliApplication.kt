/*
 * Builds the app's shared services once at startup, keeps the theme and writing-assist
 * preferences, and registers a Firebase push token with the server. onCreate creates the services
 * in dependency order: the vault first, then the API that reads it, then incidents, signaling and
 * the call engines, which share one signal socket and one coroutine scope. Two collectors watch
 * both call engines to stop voice playback during a call and to close signaling once no call is
 * active and the app is not visible. A fetched token is stored in the vault and then sent to the
 * server by registerPush, which retries.
 */
package ru.fenbenex.nativeclient

import android.app.Application
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class EliApplication : Application(), ImageLoaderFactory {
    lateinit var vault: Vault
        private set
    lateinit var api: EliApi
        private set
    lateinit var incidents: NativeIncidents
        private set
    lateinit var updates: AppUpdates
        private set
    lateinit var callHistory: CallHistoryStore
        private set
    lateinit var signal: SignalSocket
        private set
    internal lateinit var callAudio: CallAudioRoutes
        private set
    lateinit var intercom: IntercomSettings
        private set
    lateinit var callNetwork: CallNetworkMonitor
        private set
    lateinit var calls: CallEngine
        private set
    lateinit var groupCalls: GroupCallEngine
        private set
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the collectors and push jobs
     * that share this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy because vault is only assigned in onCreate, so touching this earlier would throw.
     */
    internal val contactNotificationNames: ContactNotificationNames by lazy {
        ContactNotificationNames(vault::get, vault::put)
    }
    val voicePlayback: VoicePlayback by lazy { VoicePlayback(this, api, scope) }
    val wallpaperRevision = MutableStateFlow(0)
    val writingAssist = MutableStateFlow(false)
    val darkTheme = MutableStateFlow(true)
    /**
     * The preference is stored as the string "true" or "false", and the flow is updated after the
     * write.
     */
    fun setWritingAssist(enabled: Boolean) {
        vault.put("writing_assist", enabled.toString()); writingAssist.value = enabled
    }
    fun setDarkTheme(dark: Boolean) {
        vault.put("dark_theme", dark.toString()); darkTheme.value = dark
    }
    private var pushJob: Job? = null
    val pushReady = MutableStateFlow(false); val pushProblem = MutableStateFlow("")
    /**
     * The call-state collectors read this flag, and while it is false signaling is dropped as soon
     * as no call is active.
     */
    var visible = false
    override fun onCreate() {
        super.onCreate()
        vault = Vault(this)
        updates = AppUpdates(this, vault, scope)
        callHistory = CallHistoryStore(vault::get, vault::put)
        api = EliApi(vault)
        incidents = NativeIncidents(this, api, scope)
        // Must follow the creation of incidents, because API failures are forwarded to its capture
        // method.
        api.failureObserver = incidents::capture
        incidents.installCrashHandler()
        signal = SignalSocket(api, scope)
        callAudio = CallAudioRoutes(this, scope)
        intercom = IntercomSettings(vault)
        calls = CallEngine(this, api, signal, scope)
        groupCalls = GroupCallEngine(this, api, signal, scope, calls)
        callNetwork = CallNetworkMonitor(this, scope) {
            signal.networkChanged()
            calls.networkChanged()
            groupCalls.networkChanged()
        }
        // An absent key leaves the dark theme on, since only a stored "false" turns it off, while
        // writing assist needs an explicit "true".
        darkTheme.value = vault.get("dark_theme") != "false"
        writingAssist.value = vault.get("writing_assist") == "true"
        Notifications.channels(this)
        scope.launch {
            calls.state.collect { state ->
                if (state.active) voicePlayback.stop()
                // The other engine's current state is also checked, so an ongoing group call keeps
                // the socket open when a one-to-one call ends.
                if (!visible && !state.active && !groupCalls.state.value.active) signal.disconnect()
            }
        }
        scope.launch {
            groupCalls.state.collect { state ->
                if (state.active) voicePlayback.stop()
                if (!visible && !state.active && !calls.state.value.active) signal.disconnect()
            }
        }
        FirebaseApp.initializeApp(this)?.let { app ->
            val project = app.options.projectId.orEmpty()
            // When the Firebase project changes, the old token is cleared so it is not registered
            // under the new project.
            if (vault.get("push_project") != project) {
                vault.put("push_token", null); vault.put("push_project", project)
            }
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                vault.put("push_token", token); registerPush()
            }.addOnFailureListener {
                pushReady.value = false
                pushProblem.value = "Уведомления временно недоступны. Повторите подключение."
            }
        }
    }
    fun refreshPushToken() {
        if (FirebaseApp.getApps(this).isEmpty()) {
            pushReady.value = false
            pushProblem.value = "Firebase не инициализирован в приложении"
            return
        }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            vault.put("push_token", token); registerPush()
        }.addOnFailureListener {
            pushReady.value = false
            pushProblem.value = "Не удалось получить токен Firebase. Проверьте сеть и Google Play."
        }
    }
    fun registerPush() {
        // Without a logged-in user there is nothing to register, and the stored token is left for
        // a later call.
        val account = vault.get("logged_in_user") ?: return
        val token = vault.get("push_token")
        // The token fetch calls registerPush again on success, so this path resumes once a token
        // arrives.
        if (token == null) { refreshPushToken(); return }
        // At most one registration job runs at a time, and a repeat call while it runs is dropped.
        if (pushJob?.isActive == true) return
        pushJob = scope.launch {
            repeat(3) { attempt ->
                if (vault.get("logged_in_user") != account) return@launch
                try {
                    val response = api.request("/api/register_push_token", json(
                        "token" to token,
                        "client_app" to "eli_native",
                        "app_package" to packageName,
                        "supports_read_sync" to true,
                        "device_id" to vault.deviceId,
                        "firebase_project_id" to vault.get("push_project")
                    ))
                    if (vault.get("logged_in_user") != account) return@launch
                    // A response without "fcm_ready" counts as ready, and only an explicit false
                    // reports a problem.
                    if (response.has("fcm_ready") && !response.optBoolean("fcm_ready")) {
                        pushReady.value = false
                        pushProblem.value = "Уведомления временно недоступны. Повторите подключение."
                    } else {
                        pushReady.value = true; pushProblem.value = ""
                    }
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // These statuses won't change on retry.
                    val stable = (e as? ApiException)?.status in listOf(400, 401, 403, 404, 409)
                    pushReady.value = false
                    pushProblem.value = if (e is ApiException) {
                        "Сервер отклонил подключение push (HTTP ${e.status}). Проверьте авторизацию и сервер."
                    } else {
                        "Не удалось зарегистрировать push. Проверьте интернет и повторите подключение."
                    }
                    // These client errors end the job at once, while network errors and other
                    // statuses go on to retry.
                    if (stable) return@launch
                }
                // There are three attempts at most: a 1,500 ms wait after the first failure, 3,000
                // ms after the second, and no wait after the last.
                if (attempt < 2) delay((attempt + 1) * 1_500L)
            }
        }
    }

    /**
     * Image requests reuse the API's OkHttp client. API 28 and up decode animations with
     * ImageDecoder, and older versions fall back to the GIF decoder.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).components {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
    }.okHttpClient(api.client).build()
}
