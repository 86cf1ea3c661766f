/*
 * Rings for an incoming call as a foreground service. Each start is checked against the vault's
 * "incoming_notification" id, and then the ringing notification is posted. Ringtone and vibration
 * start only when the call channels, notification permission and ringer mode allow them. A
 * coroutine then polls once a second for up to 75 s and reposts the notification whenever its
 * presentation changes. If the call is still pending at the end, the coroutine records it as
 * missed and ends it remotely. stopAlert and onDestroy release the shared job, ringtone and
 * vibrator.
 */
package ru.fenbenex.nativeclient

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class IncomingCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and the main dispatcher keeps
     * the loop on the same thread as onStartCommand and stopAlert, which share the fields below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var alert: Job? = null
    /**
     * Id of the call now ringing, empty until a start gets past the checks; a later start with the
     * same id counts as a repeat.
     */
    private var callId = ""
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as EliApplication
        val id = intent?.getStringExtra("call_id").orEmpty()
        // A blank id, or one that is no longer the vault's pending incoming call, is stale, so the
        // service stops without posting anything.
        if (id.isBlank() || app.vault.get("incoming_notification") != id) {
            stopSelf()
            return START_NOT_STICKY
        }
        val initial = CallState(
            id, peer = intent?.getStringExtra("peer").orEmpty(),
            name = intent?.getStringExtra("name").orEmpty(), video = intent?.getBooleanExtra("video", false) ?: false,
            phase = "incoming"
        )
        // A repeat start for the call already ringing posts the interactive form of the
        // notification and returns before the alert is touched.
        val interactive = callId == id
        val notification = Notifications.incomingNotification(this, initial, interactive, true)
        // If the platform refuses the foreground start, a plain incoming notification is shown
        // instead and the service stops without ringing.
        try {
            if (Build.VERSION.SDK_INT >= 29) startForeground(Notifications.RING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(Notifications.RING, notification)
        } catch (_: RuntimeException) {
            Notifications.showIncomingFallback(this, initial)
            stopSelf()
            return START_NOT_STICKY
        }
        if (interactive) return START_NOT_STICKY
        // Silences any previous call's ring and loop before callId is taken over by the new call.
        stopAlert()
        callId = id
        val manager = getSystemService(NotificationManager::class.java)
        val channel = manager.getNotificationChannel(Notifications.CALL_CHANNEL)
        val audio = getSystemService(AudioManager::class.java)
        val call = manager.getNotificationChannel(Notifications.CALL_UI_CHANNEL)
        // Ringtone playback needs both channels at default importance or higher, notifications
        // enabled and the ringer in normal mode; the same flag gates the manual replay on old API
        // levels.
        val active = call?.importance?.let { it >= NotificationManager.IMPORTANCE_DEFAULT } == true &&
            manager.areNotificationsEnabled() && channel != null && channel.importance >= NotificationManager.IMPORTANCE_DEFAULT &&
            audio.ringerMode == AudioManager.RINGER_MODE_NORMAL
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        if (active && channel?.sound != null) runCatching {
            ringtone = RingtoneManager.getRingtone(this, channel.sound)?.apply {
                audioAttributes = attributes
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        }
        // Vibration uses a looser ringer check than the ringtone: vibrate mode still allows it,
        // and only silent mode blocks it.
        if (call?.importance?.let { it >= NotificationManager.IMPORTANCE_DEFAULT } == true &&
            manager.areNotificationsEnabled() && channel?.shouldVibrate() == true &&
            channel.importance >= NotificationManager.IMPORTANCE_DEFAULT &&
            audio.ringerMode != AudioManager.RINGER_MODE_SILENT
        ) {
            vibrator = getSystemService(Vibrator::class.java)
            // Timings alternate off and on: 0 off, 450 on, 300 off, 450 on, 1000 off. Repeat index
            // 0 loops this 2.2 s cycle until vibrator.cancel.
            runCatching { vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 450, 300, 450, 1000), 0), attributes) }
        }
        // Keep ringing for up to 75 s, refreshing the notification when the screen/lock state changes;
        // if the call is still pending afterwards, record it as missed.
        alert = scope.launch {
            var last = incomingPresentation(this@IncomingCallService)
            val deadline = SystemClock.elapsedRealtime() + 75_000
            // The loop also ends early once the vault's pending id changes, for example when the
            // call is answered, declined or replaced.
            while (isActive && SystemClock.elapsedRealtime() < deadline && app.vault.get("incoming_notification") == id) {
                delay(1000)
                val latest = incomingPresentation(this@IncomingCallService)
                if (latest != last) {
                    last = latest
                    runCatching {
                        getSystemService(NotificationManager::class.java).notify(
                            Notifications.RING, Notifications.incomingNotification(this@IncomingCallService, initial, true, true)
                        )
                    }
                }
                // Ringtone looping is unavailable before API 28, so restart playback manually.
                if (Build.VERSION.SDK_INT < 28 && active) runCatching {
                    if (ringtone?.isPlaying != true) ringtone?.play()
                }
            }
            // Only a call still pending after the loop is logged as missed. When the job is
            // cancelled instead, delay throws and neither this block nor stopSelf runs.
            if (app.vault.get("incoming_notification") == id) {
                app.callHistory.finish(app.vault.get("logged_in_user").orEmpty(), id, "missed")
                app.calls.remoteEnd(id)
                Notifications.cancelIncoming(this@IncomingCallService, id)
            }
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun stopAlert() {
        // The job is cancelled first so that the loop cannot restart the ringtone after it is
        // stopped.
        alert?.cancel(); alert = null
        ringtone?.stop(); ringtone = null
        vibrator?.cancel(); vibrator = null
    }

    override fun onDestroy() {
        stopAlert(); scope.cancel(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()
    }
}
