/*
 * Runs one-to-one calls end to end under Robolectric. signedIn grants call permissions, signs me
 * in and waits for signalling; other, a CallPeer for the contact, is made to send call events, and
 * its received events are checked. Call phase, history outcome and activity state are read from
 * model.app. Android steps the runner does not perform by itself are done by hand through shadows
 * and reflection: starting services the app asked for, firing notification actions, onNewIntent,
 * and the main looper while the activity is in the background. ringInBackground prepares the
 * pushed-ring case that several background tests share.
 */
package ru.fenbenex.nativeclient

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.google.firebase.messaging.RemoteMessage
import eli.stub.StubServer
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowNetwork

/** One-to-one calls from the program's start, with a second signed-in user as the other party. */
class OneToOneCallTest : EliAppTest() {
    private val app get() = model.app
    /**
     * The call history of the user id stored under logged_in_user, which is the signed-in account.
     */
    private val history get() = app.callHistory.list(app.vault.get("logged_in_user").orEmpty())
    private val phase get() = app.calls.state.value.phase
    /**
     * Advances the main looper's fake clock by ms, running every task that falls due within that
     * time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Waits while running the main looper, which Compose leaves paused while the activity is in the background. */
    private fun await(check: () -> Boolean) = until { idle(10); check() }

    /** Signs in with a contact who is another signed-in user; microphone, camera and nearby devices are allowed. */
    private fun signedIn(): CallPeer {
        user(me, "Анна")
        val other = CallPeer(peer, "Пётр $id")
        StubServer.makeContacts(me, peer)
        // Permissions are granted on the application's shadow before sign-in.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA, android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        // Tests that start or receive calls need the signalling link up first.
        until { app.signal.connected.value }
        return other
    }

    /** Opens the chat with the peer from the chat list and taps a call button of its top bar. */
    private fun callFromChat(other: CallPeer, button: String) {
        waitFor(other.name)
        compose.onNodeWithText(other.name).performClick()
        // The call button is tapped only after state shows the chat as open.
        until { state.chat != null }
        compose.onNodeWithContentDescription(button).performClick()
        // Ringing is confirmed on both sides: the peer has received call_incoming and my phase is
        // ringing.
        until { other.has("call_incoming") && phase == "ringing" }
    }

    @Test
    fun audioCallFromAChatRingsIsAnsweredAndThePeerHangsUp() {
        val other = signedIn()
        callFromChat(other, "Аудиозвонок")
        waitFor("Ожидание ответа…")
        other.send("call_accept")
        // Active here means the peer accepted and its ICE connection is up.
        until { phase == "active" && other.iceConnected }
        other.send("call_end")
        until { !app.calls.state.value.active }
        // The hang-up button is gone once the call is no longer active.
        compose.onNodeWithText("Завершить").assertDoesNotExist()
        // Exactly one history entry exists, and its outcome is completed.
        assertEquals("completed", history.single().outcome)
    }

    @Test
    fun videoCallControlsMinimiseReturnAndHangUp() {
        val other = signedIn()
        val audio = app.getSystemService(AudioManager::class.java)
        // Gives the audio manager a built-in earpiece as a communication device, so the output
        // sheet can offer Телефон.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()))
        callFromChat(other, "Видеозвонок")
        other.send("call_accept")
        // For a video call, the test also waits until the remote video track has arrived.
        until { phase == "active" && other.iceConnected && app.calls.remoteVideo != null }
        compose.onNodeWithContentDescription("Выключить микрофон").performClick()
        until { app.calls.state.value.muted && has("Включить микрофон") }
        val speaker = audio.isSpeakerphoneOn
        compose.onNodeWithContentDescription("Динамик").performClick()
        // The speaker button flips speakerphone from whatever it was before.
        assertEquals(!speaker, audio.isSpeakerphoneOn)
        compose.onNodeWithContentDescription("Звук").performClick()
        compose.onNodeWithText("Телефон").performClick()
        waitFor("Текущий выход: Телефон")
        // Done closes the output sheet so the call controls can be reached again.
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithContentDescription("Выключить камеру").performClick()
        until { !app.calls.state.value.camera }
        compose.onNodeWithContentDescription("Сменить камеру").performClick()
        // Minimising leaves a Вернуться к звонку banner, which the next line taps to return.
        compose.onNodeWithContentDescription("Свернуть").performClick()
        compose.onNodeWithText("Вернуться к звонку").performClick()
        compose.onNodeWithContentDescription("Завершить").performClick()
        until { other.has("call_ended") && !app.calls.state.value.active }
        // The return banner is gone once the call has ended.
        compose.onNodeWithText("Вернуться к звонку").assertDoesNotExist()
    }

    @Test
    fun incomingCallAcceptedFromTheBannerEndsFromTheOngoingNotification() {
        val other = signedIn()
        // The second argument is false for an audio call; the video test passes true and sees
        // Входящий видеозвонок.
        other.call(app.vault.get("logged_in_user")!!, false)
        until { phase == "incoming" && has("Входящий звонок") }
        compose.onNodeWithText("Принять").performClick()
        until { phase == "active" && other.iceConnected }
        // Android runs the foreground service the engine started; its notification ends the call.
        val started = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == CallService::class.java.name }
        // The service is created and started with the captured intent, as Android would do.
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
        // Sends the PendingIntent of the ongoing notification's Завершить action.
        shadowOf(service).lastForegroundNotification.actions.single { it.title == "Завершить" }.actionIntent.send()
        await { other.has("call_ended") && !app.calls.state.value.active }
        assertEquals("completed", history.single().outcome)
    }

    @Test
    fun incomingCallDeclinedFromTheBannerIsRejectedNotMissed() {
        val other = signedIn()
        other.call(app.vault.get("logged_in_user")!!, true)
        until { phase == "incoming" && has("Входящий видеозвонок") }
        compose.onNodeWithText("Отклонить").performClick()
        // Declining from the banner sends call_rejected to the caller.
        until { other.has("call_rejected") }
        // The history records declined rather than missed.
        assertEquals("declined", history.single().outcome)
    }

    @Test
    fun callDeclinedFromTheNotificationWhileSignallingIsDownStillEndsHere() {
        val other = signedIn()
        other.call(app.vault.get("logged_in_user")!!, false)
        var started: Intent? = null
        // nextStartedService hands out each intent once, so an earlier match is kept through ?:
        // while the loop waits for both the ring service and the incoming phase.
        await { started = shadowOf(app).nextStartedService?.takeIf { it.component?.className == IncomingCallService::class.java.name } ?: started; started != null && phase == "incoming" }
        val ring = Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1).get()
        // With the server stopped, signalling drops; finally restarts it even if a step fails.
        StubServer.stop()
        try {
            await { !app.signal.connected.value }
            // Decline is the notification's broadcast action, sent while signalling is down.
            action(ring, answer = false).send()
            // Runs 11 s of main-looper time with signalling still down before checking that the
            // call was cleared.
            idle(11_000)
            await { phase.isEmpty() }
        } finally { StubServer.start() }
        // The decline is recorded here even though the server was unreachable.
        assertEquals("declined", history.single().outcome)
    }

    /**
     * With the app in the background (socket closed), the peer calls; FCM brings the server's push
     * to EliMessagingService on its worker thread, and Android runs the ringing service it starts.
     */
    private fun ringInBackground(): Pair<CallPeer, IncomingCallService> {
        val other = signedIn()
        // Moving to CREATED stops the activity, which closes the socket as the doc above says.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        await { !app.signal.connected.value }
        other.call(app.vault.get("logged_in_user")!!, false)
        // The push below needs the call id.
        await { other.callId.isNotBlank() }
        // A data message shaped like the server's incoming_call push.
        val push = Bundle().apply { putString("type", "incoming_call"); putString("call_id", other.callId); putLong("google.sent_time", System.currentTimeMillis()) }
        val messaging = Robolectric.buildService(EliMessagingService::class.java).create().get()
        // onMessageReceived runs on a separate thread, as it would on FCM's worker.
        val delivery = thread { messaging.onMessageReceived(RemoteMessage(push)) }
        var started: Intent? = null
        // Waits until the delivery thread has finished and the ring service has been started,
        // keeping the first matching intent found.
        await { started = shadowOf(app).nextStartedService?.takeIf { it.component?.className == IncomingCallService::class.java.name } ?: started; started != null && !delivery.isAlive }
        return other to Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1).get()
    }

    /** The notification's answer (an activity intent) or decline (a broadcast) action. */
    private fun action(ring: IncomingCallService, answer: Boolean) = shadowOf(ring).lastForegroundNotification.actions.map { it.actionIntent }
        .single { shadowOf(it).isActivity == answer && (!answer || shadowOf(it).savedIntent.getBooleanExtra("answer_call", false)) }

    /** Android hands the stopped singleTop activity the notification's intent (onNewIntent), then brings it back. */
    private fun open(intent: Intent?) {
        // ActivityScenario follows its activity by the launch intent, so that is put back once onNewIntent has read the new one.
        if (intent != null) compose.activityRule.scenario.onActivity { val launch = it.intent; android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(it, intent); it.intent = launch }
        // Resuming brings the stopped activity back to the foreground.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun backgroundCallRingsAndIsAnsweredFromTheNotification() {
        val (other, ring) = ringInBackground()
        // The ringing notification's text names an incoming call.
        assertEquals("Входящий звонок", shadowOf(shadowOf(ring).lastForegroundNotification).contentText)
        open(shadowOf(action(ring, answer = true)).savedIntent)
        // The ring service stops itself once the call is answered and active.
        await { phase == "active" && other.iceConnected && shadowOf(ring).isStoppedBySelf }
        compose.onNodeWithContentDescription("Завершить").performClick()
        await { other.has("call_ended") }
    }

    @Test
    fun backgroundCallDeclinedFromTheNotification() {
        val (other, ring) = ringInBackground()
        action(ring, answer = false).send()
        // The app stays in the background, so signalling remains disconnected after the decline.
        await { other.has("call_rejected") && !app.signal.connected.value }
        assertEquals("declined", history.single().outcome)
        // Resumes the activity without handing it any intent.
        open(null)
    }

    @Test
    fun answeringAfterTheCallerHungUpOpensNoCallAndStopsTheRinging() {
        val (other, ring) = ringInBackground()
        // The caller hangs up before the notification is answered.
        other.send("call_cancel")
        // A later message about that call comes back as call_ended once the server has ended it.
        other.send("call_accept")
        await { other.has("call_ended") }
        open(shadowOf(action(ring, answer = true)).savedIntent)
        // The pending incoming call is dropped and the ring service stops itself.
        await { compose.activity.pendingIncoming.isEmpty() && shadowOf(ring).isStoppedBySelf }
        assertFalse(app.calls.state.value.active)
        // No answer is left pending.
        assertEquals("", compose.activity.pendingAnswer)
    }

    @Test
    fun unansweredCallIsMissedThenTheCallsTabMarksItReadAndCallsBack() {
        val (other, ring) = ringInBackground()
        // Advances 76 s of fake time with no answer to the call.
        idle(76_000)
        // With no answer, the ring service stops on its own.
        await { shadowOf(ring).isStoppedBySelf }
        assertEquals("missed", history.single().outcome)
        other.send("call_cancel")
        open(null)
        compose.onNodeWithContentDescription("Звонки").performClick()
        // Прочитано is offered because the missed call is still unread.
        waitFor("Прочитано")
        compose.onNodeWithText("Исходящие").performClick()
        // The Исходящие filter shows no calls, since the only entry is incoming.
        waitFor("Звонков нет")
        compose.onNodeWithText("Пропущенные").performClick()
        waitFor("Пропущенный звонок")
        compose.onNodeWithText("Прочитано").performClick()
        await { !has("Прочитано") }
        // Calling back from the entry must reach the peer exactly once and put my side into
        // ringing.
        compose.onNodeWithContentDescription("Позвонить").performClick()
        await { other.events.count { it.optString("type") == "call_incoming" } == 1 && phase == "ringing" }
    }

    @Test
    fun networkChangeDuringACallRestartsIce() {
        val other = signedIn()
        callFromChat(other, "Аудиозвонок")
        other.send("call_accept")
        until { phase == "active" && other.iceConnected }
        // Pulls the ice-ufrag value out of each webrtc_offer the peer received; a new value means
        // ICE credentials were renewed.
        val offers = { other.events.filter { it.optString("type") == "webrtc_offer" }.map { Regex("a=ice-ufrag:(\\w+)").find(it.getJSONObject("sdp").getString("sdp"))!!.groupValues[1] } }
        val before = offers().single()
        // Android reports a new default network; the monitor waits 700 ms, the engine's first retry 1.2 s.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(77)) }
        idle(700)
        waitFor("Восстановление соединения…")
        // The first retry is due; then time runs slowly, so retries don't pile up ahead of the peer's answers.
        idle(1_200)
        await { offers().size > 1 && phase == "active" && !has("Восстановление") }
        // The latest offer carries a different ufrag from the first, so ICE was restarted.
        assertNotEquals(before, offers().last())
        // The call status line is blank again once recovery ends.
        assertFalse(app.calls.state.value.status.isNotBlank())
    }
}
