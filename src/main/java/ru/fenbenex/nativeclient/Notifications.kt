/*
 * Builds the Android channels and notifications for chat messages and calls, and tracks which
 * incoming call is ringing. channels has to run before anything is posted, because every builder
 * here names one of its channel ids. An incoming call goes through incoming: it checks the gate,
 * call history and the current call state, then records the call, stores its id under the vault
 * key "incoming_notification" and starts IncomingCallService. If that service cannot start,
 * showIncomingFallback posts incomingNotification directly under RING. cancelIncoming undoes this
 * through the same vault key and gate, and cancelRead dismisses message notifications by the
 * extras that message attaches.
 */
package ru.fenbenex.nativeclient

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/** Notification channels and notifications for messages and calls. */
object Notifications {
    /**
     * channels creates this channel only when it is missing, so the sound and importance it first
     * received are never overwritten here.
     */
    const val CALL_CHANNEL = "eli_native_calls_v2"
    /**
     * Used when incomingNotification is called with silent; at creation it takes the importance of
     * CALL_CHANNEL.
     */
    const val CALL_UI_CHANNEL = "eli_native_call_screen_v3"
    const val CALL = 2101
    /**
     * Notification id shared by showIncomingFallback and cancelIncoming, so cancelling removes a
     * directly posted alert too.
     */
    const val RING = 2102
    /**
     * incoming raises an alert only when permits(call.id) passes, and cancelIncoming calls stop
     * with the id it is cancelling.
     */
    private val incomingGate = IncomingCallGate()

    /**
     * The checks run in order and the first failure is returned: runtime permission on API 33+,
     * the app-wide switch, a missing messages channel, then a channel set to IMPORTANCE_NONE.
     */
    fun messageChannelStatus(context: Context): String {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return "Android не разрешил уведомления приложению"
        if (!manager.areNotificationsEnabled()) return "Уведомления ELI отключены в Android"
        val channel = manager.getNotificationChannel("eli_native_messages")
            ?: return "Канал «Сообщения» отсутствует"
        if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return "Канал «Сообщения» отключён в Android"
        }
        return "Android разрешает уведомления. Проверьте доставку push тестовым сообщением."
    }

    fun testMessage(context: Context) {
        // The fixed id makes repeated tests replace a single notification; with no target, tapping
        // it opens MainActivity without a chat action.
        message(context, "Проверка ELI", "Локальное уведомление работает", 21371109)
    }

    fun channels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val messages = NotificationChannel("eli_native_messages", "Сообщения",
            NotificationManager.IMPORTANCE_HIGH).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        // Re-creating an existing channel does not reset the importance or sound the user chose,
        // so calling channels on every start keeps user settings.
        manager.createNotificationChannel(messages)
        MessageNotificationPrivacy.register(context)

        // The call channel is created once; importance and sound the user set on the
        // legacy channel carry over to it.
        if (manager.getNotificationChannel(CALL_CHANNEL) == null) {
            val legacy = manager.getNotificationChannel("eli_native_calls")
            // Keep the legacy importance only if the user changed it.
            val callImportance = if (Build.VERSION.SDK_INT >= 29 &&
                legacy != null && legacy.hasUserSetImportance()) {
                legacy.importance
            } else {
                NotificationManager.IMPORTANCE_HIGH
            }
            // Sound fallback chain: the default ringtone, then the default notification sound,
            // then the system default notification URI, used when no actual default is set.
            val defaultCallSound = RingtoneManager.getActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_RINGTONE,
            ) ?: RingtoneManager.getActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_NOTIFICATION,
            ) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // hasUserSetSound exists only from API 30 and hasUserSetImportance only from API 29,
            // so older devices get the defaults even when a legacy channel exists.
            val callSound = if (Build.VERSION.SDK_INT >= 30 &&
                legacy != null && legacy.hasUserSetSound()) {
                legacy.sound
            } else {
                defaultCallSound
            }
            val calls = NotificationChannel(
                CALL_CHANNEL,
                "Входящие звонки",
                callImportance,
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
                enableVibration(true)
                // No initial delay, then 450 ms vibrating, 300 ms pause and 450 ms vibrating.
                vibrationPattern = longArrayOf(0, 450, 300, 450)
                // Ringtone usage plays the sound on the ring stream, and callSoundStatus checks
                // that stream's volume.
                setSound(
                    callSound,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
            manager.createNotificationChannel(calls)
        }

        // Silent channel for the call screen; it takes the call channel's importance.
        if (manager.getNotificationChannel(CALL_UI_CHANNEL) == null) {
            // The importance is read back from the stored channel rather than from callImportance,
            // because that block is skipped when the call channel already existed; if the channel
            // is absent, HIGH is used.
            val callChannel = manager.getNotificationChannel(CALL_CHANNEL)
            val screen = NotificationChannel(
                CALL_UI_CHANNEL,
                "Экран входящего звонка",
                callChannel?.importance ?: NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
            manager.createNotificationChannel(screen)
        }

        // Low importance makes no sound; ongoing uses it, and so does incomingNotification when
        // the presentation asks for a quiet notification.
        manager.createNotificationChannel(NotificationChannel("eli_native_ongoing",
            "Текущий звонок", NotificationManager.IMPORTANCE_LOW))
    }

    /** Describes whether incoming calls can ring with sound and, if not, why. */
    fun callSoundStatus(context: Context): String {
        val manager = context.getSystemService(NotificationManager::class.java)
        val callChannel = manager.getNotificationChannel(CALL_CHANNEL)
        val audio = context.getSystemService(AudioManager::class.java)
        // The first matching branch wins. For example, a call channel lowered to IMPORTANCE_LOW
        // reports sound as off even when the ringer is normal and loud.
        return when {
            !manager.areNotificationsEnabled() -> "Уведомления приложения выключены в Android"
            callChannel == null || callChannel.importance < NotificationManager.IMPORTANCE_DEFAULT ||
                callChannel.sound == null ->
                "Звук входящих выключен в настройках Android"
            // A missing screen channel is not treated as muted: the safe call yields null, and
            // null == true is false.
            manager.getNotificationChannel(CALL_UI_CHANNEL)?.importance?.let {
                it < NotificationManager.IMPORTANCE_DEFAULT
            } == true ->
                "Звук входящих выключен в настройках Android"
            // Vibrate or silent ringer mode counts as muted, and so does ring volume 0.
            audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
                audio.getStreamVolume(AudioManager.STREAM_RING) == 0 ->
                "На телефоне выключен звук звонка"
            // Only the "none" and "alarms only" Do Not Disturb filters are reported; the priority
            // filter falls through.
            manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE ||
                manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS ->
                "Звук звонков ограничен режимом «Не беспокоить»"
            else -> "Для входящих включён звук звонка"
        }
    }

    /**
     * Show and answer intents share the request code call.id.hashCode() but get different actions
     * and data URIs, so Android keeps them as separate PendingIntents; FLAG_UPDATE_CURRENT
     * refreshes the extras when one is reused.
     */
    private fun activity(context: Context, call: CallState, answer: Boolean = false): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).setAction(
            if (answer) "ru.fenbenex.nativeclient.ANSWER_CALL" else "ru.fenbenex.nativeclient.SHOW_CALL",
        ).setData(android.net.Uri.Builder().scheme("eli-native")
            .authority("call").appendPath(call.id)
            .appendPath(if (answer) "answer" else "show").build())
            .putExtra("incoming_call", call.id)
            .putExtra("answer_call", answer)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(context, call.id.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    fun incoming(context: Context, call: CallState) {
        // Off the main looper, the method re-runs itself in a coroutine on the application scope
        // and returns; the looper check runs again there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            (context.applicationContext as EliApplication).scope.launch {
                incoming(context, call)
            }
            return
        }
        val app = context.applicationContext as EliApplication
        // The checks run in this order: gate, then history, then live call state. Any of them can
        // drop the alert before history or the vault is touched.
        if (!incomingGate.permits(call.id)) return
        // With no logged-in user the empty account is searched; a call is dropped if its history
        // record has a positive end time.
        val alreadyEnded = app.callHistory.list(app.vault.get("logged_in_user").orEmpty())
            .any { it.id == call.id && it.ended > 0L }
        if (alreadyEnded) return
        val current = app.calls.state.value
        // Only an idle state or the same still-ringing call may raise the alert.
        if (current.active && (current.id != call.id || current.phase != "incoming")) return

        val account = app.vault.get("logged_in_user")
        // The history record is started before the alert is shown, timestamped with the current
        // time.
        app.callHistory.start(account.orEmpty(), CallRecord(call.id, call.peer, call.name,
            call.video, false, System.currentTimeMillis()))
        // Stored so that cancelIncoming without an id knows which call to stop, and so it can
        // ignore cancels for older calls.
        app.vault.put("incoming_notification", call.id)
        try {
            // Starting a foreground service can throw a RuntimeException, for example when it is
            // not allowed from the background; the fallback then posts the same notification
            // without the service.
            ContextCompat.startForegroundService(context,
                Intent(context, IncomingCallService::class.java)
                    .putExtra("call_id", call.id).putExtra("peer", call.peer)
                    .putExtra("name", call.name).putExtra("video", call.video))
        } catch (_: RuntimeException) {
            // The service could not start; post the notification directly instead.
            showIncomingFallback(context, call)
        }
    }

    fun incomingNotification(
        context: Context,
        call: CallState,
        repeat: Boolean = false,
        silent: Boolean = false,
    ): Notification {
        val app = context.applicationContext as EliApplication
        val name = app.contactNotificationNames.title(
            app.vault.get("logged_in_user").orEmpty(),
            call.peer,
            call.name,
        )
        val presentation = incomingPresentation(context)
        val content = activity(context, call, answer = false)
        val answer = activity(context, call, answer = true)
        // The broadcast's request code comes from the call id, which keeps rejects for different
        // calls apart; FLAG_UPDATE_CURRENT refreshes the call_id extra.
        val reject = PendingIntent.getBroadcast(context, call.id.hashCode(),
            Intent(context, CallActionReceiver::class.java).setAction("reject")
                .putExtra("call_id", call.id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // A blank name becomes "Контакт" only for the Person shown in the call style; the title
        // keeps the raw name.
        val caller = Person.Builder().setName(name.ifBlank { "Контакт" }).setImportant(true).build()
        // A quiet presentation takes priority over silent, so both together use the low-importance
        // ongoing channel.
        val channel = when {
            presentation.quietNotification -> "eli_native_ongoing"
            silent -> CALL_UI_CHANNEL
            else -> CALL_CHANNEL
        }
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(name)
            .setContentText(if (call.video) "Входящий видеозвонок" else "Входящий звонок")
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
            .setOnlyAlertOnce(repeat).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setContentIntent(content)
        // The full-screen intent is the show intent, not the answer one, so it opens the call
        // screen without answering.
        if (presentation.fullscreen) builder.setFullScreenIntent(content, true)
        return builder
            .setTimeoutAfter(75_000L)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, reject, answer))
            .build().also {
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened,
                // and it is set only on the ringing CALL_CHANNEL path.
                if (!silent && !presentation.quietNotification) {
                    it.flags = it.flags or Notification.FLAG_INSISTENT
                }
            }
    }

    /** Posts the incoming-call notification directly, without the service. */
    fun showIncomingFallback(context: Context, call: CallState) {
        try {
            // Posted under RING, the same id that cancelIncoming cancels.
            NotificationManagerCompat.from(context)
                .notify(RING, incomingNotification(context, call))
        } catch (_: SecurityException) {
            // Posting notifications is not permitted.
        }
    }

    /** Stops the incoming-call service and removes its notification. */
    fun cancelIncoming(context: Context, callId: String? = null) {
        val app = context.applicationContext as EliApplication
        // With no callId, the id stored by incoming is used; if neither exists, the gate is left
        // alone.
        val key = callId ?: app.vault.get("incoming_notification")
        // The gate is stopped before the ownership check, so even an older call's id is stopped.
        // For example, with B stored, cancelIncoming(A) stops A in the gate and returns, leaving B
        // ringing.
        if (key != null) incomingGate.stop(key)
        // Progress from an older call must not remove a newer ringing surface.
        if (callId != null && app.vault.get("incoming_notification") != callId) return
        // The stored id is cleared before the service is stopped, so later cancels without an id
        // find nothing to stop.
        app.vault.put("incoming_notification", null)
        context.stopService(Intent(context, IncomingCallService::class.java))
        NotificationManagerCompat.from(context).cancel(RING)
    }

    fun ongoing(context: Context): Notification {
        // Request code 0 is shared with the end broadcast below; one is an activity and the other
        // a broadcast, so they do not clash.
        val open = PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val receiver = PendingIntent.getBroadcast(context, 0,
            Intent(context, CallActionReceiver::class.java).setAction("end"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(context, "eli_native_ongoing")
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle("Звонок Eli").setContentText("Нажмите, чтобы вернуться к звонку")
            .setOngoing(true).setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(open)
            .addAction(0, "Завершить", receiver).build()
    }

    /**
     * Cancels the target chat's active notifications that are covered by the
     * read position and receipt time.
     */
    fun cancelRead(
        context: Context,
        target: NotificationChatTarget,
        through: Double = Double.MAX_VALUE,
        receivedBefore: Long = Long.MAX_VALUE,
    ) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // runCatching swallows any exception raised while reading or cancelling active
        // notifications.
        runCatching {
            manager.activeNotifications.forEach { notification ->
                val snapshot = notification.notification.extras
                // Matching relies on the extras that message attached. A notification without them
                // reads 0.0 and 0L, the Bundle defaults, in the dismissal check.
                if (snapshot.getString("eli_account") == target.account &&
                    snapshot.getString("eli_chat") == target.key &&
                    shouldDismissReadNotification(
                        notificationTimestamp = snapshot.getDouble("eli_timestamp"),
                        readThrough = through,
                        notificationReceivedAt = snapshot.getLong("eli_received"),
                        readReceivedBefore = receivedBefore,
                    )
                ) {
                    // Cancelled by both tag and id, so notifications posted with a tag are matched
                    // exactly.
                    manager.cancel(notification.tag, notification.id)
                }
            }
        }
    }

    fun message(
        context: Context,
        title: String,
        text: String,
        id: Int,
        silent: Boolean = false,
        target: NotificationChatTarget? = null,
        timestamp: Double = 0.0,
    ) {
        val app = context.applicationContext as EliApplication
        // With a target, the contact name lookup can replace the given title; otherwise the title
        // is used as is.
        val notificationTitle = target?.let {
            app.contactNotificationNames.title(target.account, target.id, title, target.group)
        } ?: title
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The data URI includes the account and chat key, so taps for different chats stay
        // distinct even apart from the request code id.
        if (target != null) {
            open.setAction("ru.fenbenex.nativeclient.OPEN_CHAT")
                .setData(android.net.Uri.Builder().scheme("eli-native")
                    .authority("notification").appendPath(target.account)
                    .appendPath(target.key).build())
                .putExtra("notification_account", target.account)
                .putExtra("notification_chat", target.id)
                .putExtra("notification_group", target.group)
                .putExtra("notification_message", target.messageId)
        }
        val intent = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The same extras go on both the public and the private version, so cancelRead can match
        // whichever one the system reports.
        val extras = Bundle().apply {
            putString("eli_account", target?.account)
            putString("eli_chat", target?.key)
            putDouble("eli_timestamp", timestamp)
            // Receipt time, compared against read updates in cancelRead.
            putLong("eli_received", System.currentTimeMillis())
        }
        // This public version is shown on a locked screen in place of the private one, because the
        // main notification uses VISIBILITY_PRIVATE, so it carries no sender or text.
        val publicText = messageNotificationContent(notificationTitle, text, showPreviews = false)
        val publicNotification = NotificationCompat.Builder(context, "eli_native_messages")
            .setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle(publicText.title)
            .setContentText(publicText.text).setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true)
            .setSilent(silent).setContentIntent(intent).addExtras(extras).build()
        val notification = NotificationCompat.Builder(context, "eli_native_messages")
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(notificationTitle).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification).setAutoCancel(true)
            .setSilent(silent).setContentIntent(intent).addExtras(extras).build()
        try {
            // A SecurityException, raised when posting is not permitted, is ignored and the
            // message is dropped.
            MessageNotificationPrivacy.post(context, id, notification, publicNotification)
        } catch (_: SecurityException) {
        }
    }
}
