/*
 * Runs an ongoing call as a foreground service and keeps a partial wake lock in step with the
 * intercom state. onStartCommand promotes the service to the foreground first. If that fails, it
 * stops and reports the failure instead of continuing. The first successful start launches a state
 * collector and a ten-minute loop, and both call syncWake. onDestroy cancels them and then
 * releases the lock.
 */
package ru.fenbenex.nativeclient

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallService : Service() {
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Guards the two coroutines so they are launched only once, even though onStartCommand runs on
     * every start request.
     */
    private var wakeStarted = false
    private var video = false

    private var wake: PowerManager.WakeLock? = null

    /** Держит частичный wake lock, пока интерком включён и звонок без видео,
     * иначе отпускает его. Блокировка берётся с таймаутом в один час. */
    private fun syncWake() {
        val eli = application as EliApplication
        if (eli.intercom.state.value.enabled && !video) {
            // The lock is created once and reused. It is not reference counted, so repeated
            // acquire calls do not stack and a single release frees it.
            if (wake == null) wake = (getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Eli:intercom")).apply {
                setReferenceCounted(false)
            }
            runCatching { wake?.acquire(60 * 60 * 1000L) }
        } else {
            runCatching { wake?.takeIf { it.isHeld }?.release() }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requestedVideo = intent?.getBooleanExtra("video", false) == true
        val screen = intent?.getBooleanExtra("screen", false) == true
        // On Android R and later, the type is microphone, plus camera only when video was
        // requested and mediaProjection while the screen is shared. Older versions use the
        // overload without a type.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                (if (requestedVideo) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0) or
                (if (screen) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
        } else 0
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(Notifications.CALL, Notifications.ongoing(this), foregroundType)
            } else {
                startForeground(Notifications.CALL, Notifications.ongoing(this))
            }
        } catch (error: RuntimeException) {
            stopSelf()
            val eli = application as EliApplication
            if (eli.groupCalls.state.value.active) eli.groupCalls.dismiss() else eli.calls.serviceFailure()
            return START_NOT_STICKY
        }
        // Set only after the foreground start succeeded, so syncWake never acts on a request that
        // was rejected.
        video = requestedVideo
        // A projection may start only once the service runs with the mediaProjection type.
        if (screen) (application as EliApplication).groupCalls.captureScreen()
        if (!wakeStarted) {
            wakeStarted = true
            serviceScope.launch {
                val eli = application as EliApplication
                eli.intercom.state.collect { syncWake() }
            }
            serviceScope.launch {
                // Re-syncs every ten minutes, well inside the one-hour acquire timeout, so the
                // lock is renewed while the intercom stays enabled.
                while (isActive) { delay(10 * 60_000L); syncWake() }
            }
        }
        // Syncs immediately so this start's video flag takes effect without waiting for a flow
        // emission or the loop.
        syncWake()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling first stops both coroutines, so neither can re-acquire the lock after it is
        // released below.
        serviceScope.cancel()
        runCatching { wake?.takeIf { it.isHeld }?.release() }
        wake = null
        super.onDestroy()
    }
}
