/*
 * Exercises notifications by building EliMessagingService with Robolectric and handing it data
 * messages directly, then inspecting NotificationManager's active notifications. push gives each
 * message a random message id and the current send time. The tests cover notification text and its
 * lock-screen version, the tap intent, and removal when messages are read elsewhere or a
 * messages_read push arrives. They also cover a call push starting IncomingCallService, and
 * push-token registration with the problem texts it shows. call opens its own OkHttp socket as the
 * caller, so a real call exists before its push arrives.
 */
package ru.fenbenex.nativeclient

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import eli.stub.StubServer
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Pushes handed to EliMessagingService as the host would, the notifications they post, and push registration. */
class PushNotificationsTest : EliAppTest() {
    private val app get() = model.app
    private val shade get() = app.getSystemService(NotificationManager::class.java)
    /**
     * My id from the signed-in profile; the !! fails the test if no one is signed in.
     */
    private val myId get() = state.me!!.optString("id")

    /** Me and a contact named Анна; returns her id after signing me in with notifications allowed. */
    private fun signedInWithAnna(): String {
        // user returns the new user's id, which is kept as Анна's id.
        user(me, "Я"); val anna = user(peer, "Анна"); StubServer.makeContacts(me, peer)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        return anna
    }

    @Test fun messagePushShowsSenderOrGroupAndHidesThemOnLockScreen() {
        val anna = signedInWithAnna()
        val group = StubServer.createGroup(peer, "Проект", me)
        push("type" to "new_message", "account_id" to myId, "chat_id" to anna, "chat_type" to "private", "title" to "Анна", "body" to "Привет!")
        push("type" to "new_message", "account_id" to myId, "chat_id" to group, "chat_type" to "group", "title" to "Проект", "body" to "Анна: встреча в 10")
        // Sorting by title makes the check independent of posting order.
        val shown = shade.activeNotifications.map { it.notification }.sortedBy { title(it) }
        // The private chat shows the sender as title, while the group shows its name and the body
        // carries the sender.
        assertEquals(listOf("Анна: Привет!", "Проект: Анна: встреча в 10"), shown.map { "${title(it)}: ${text(it)}" })
        // A secure lock screen shows the redacted public version instead.
        assertEquals(listOf("Eli: Новое сообщение", "Eli: Новое сообщение"), shown.map { "${title(it.publicVersion)}: ${text(it.publicVersion)}" })
    }

    @Test fun tappingMessageNotificationOpensChatAtMessage() {
        val anna = signedInWithAnna()
        val message = StubServer.sendAs(peer, me, "Посмотри договор")
        push("type" to "new_message", "account_id" to myId, "chat_id" to anna, "chat_type" to "private", "message_id" to message, "title" to "Анна", "body" to "Посмотри договор")
        // savedIntent is the intent the notification's tap would deliver.
        val tap = shadowOf(shade.activeNotifications.single().notification.contentIntent).savedIntent
        val launch = compose.activity.intent
        // Delivered through onNewIntent, as it would reach a running activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap)
        // The private chat is keyed "private_" plus Анна's id, and the jump target is the pushed
        // message.
        until { state.chat?.key == "private_$anna" && state.jumpMessageId == message }
        compose.activity.intent = launch // ActivityScenario finds its activity by the launch intent
    }

    @Test fun messagesReadOnAnotherDeviceRemoveTheirNotification() {
        val anna = signedInWithAnna()
        StubServer.sendAs(peer, me, "Ты тут?")
        model.refresh()
        // Waits for the socket and the unread count, so the later read event can arrive over /ws.
        until { app.signal.connected.value && state.chats.any { it.id == anna && it.unread == 1 } }
        // message_timestamp is taken from the chat's last_activity, so a read of the chat covers
        // this notification.
        val sentAt = state.chats.first { it.id == anna }.data.getDouble("last_activity")
        push("type" to "new_message", "account_id" to myId, "chat_id" to anna, "chat_type" to "private", "message_timestamp" to "$sentAt", "title" to "Анна", "body" to "Ты тут?")
        assertEquals(1, shade.activeNotifications.size)
        // The same account reads the chat on another device; the server tells this one over /ws.
        api(me, "/messages/page", """{"chat_with":"$anna","mark_as_read":true}""")
        until { shade.activeNotifications.isEmpty() }
    }

    @Test fun readPushRemovesOnlyNotificationsItCovers() {
        signedInWithAnna()
        fun message(chatType: String, timestamp: String, body: String) = push("type" to "new_message", "account_id" to myId, "chat_id" to "4242",
            "chat_type" to chatType, "message_timestamp" to timestamp, "title" to "Анна", "body" to body)
        message("private", "100.5", "прочитано")
        message("private", "200.5", "новее отметки")
        message("group", "100.5", "другой чат")
        // read_through 150 covers the private message at 100.5 but not the one at 200.5, and the
        // group one is kept because its chat_type differs.
        push("type" to "messages_read", "account_id" to myId, "chat_id" to "4242", "chat_type" to "private", "read_through" to "150")
        assertEquals(setOf("новее отметки", "другой чат"), shade.activeNotifications.map { text(it.notification) }.toSet())
    }

    @Test fun incomingCallPushStartsRinging() {
        user(me, "Я"); user(peer, "Борис"); StubServer.makeContacts(me, peer)
        signIn()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        until { !app.signal.connected.value }
        // The call is created first, so the push's call_id refers to a live call.
        val callId = call(peer, myId)
        push("type" to "incoming_call", "call_id" to callId)
        // push calls onMessageReceived on this thread, so the service has already been requested
        // when it returns.
        val started = shadowOf(app).nextStartedService
        assertEquals(IncomingCallService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1).get()
        val ringing = shadowOf(service).lastForegroundNotification
        assertEquals("Борис: Входящий звонок", "${title(ringing)}: ${text(ringing)}")
        // The service is destroyed by hand once the check is done.
        service.onDestroy()
    }

    @Test fun signInRegistersPushTokenAndReportsWhatStopsPushes() {
        // The flag is switched on here and reset in finally, so other tests keep the default.
        StubServer.fcmReady = true
        try {
            user(me, "Я")
            signIn()
            compose.onNodeWithContentDescription("Настройки").performClick()
            // This host has no Google Play services, so Firebase gives no token.
            waitFor("Не удалось получить токен Firebase. Проверьте сеть и Google Play.")
            // Supplies the token as Firebase would, which clears the token problem.
            Robolectric.buildService(EliMessagingService::class.java).create().get().onNewToken("fcm-token-$id")
            until { app.pushReady.value && !has("Не удалось получить токен Firebase") }
            val asked = shadowOf(compose.activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            // Answers the notification permission request with a denial, which shows the settings
            // hint.
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            waitFor("Android не разрешил уведомления. Включите их в настройках приложения.")
        } finally { StubServer.fcmReady = false }
    }

    @Test fun pushRegistrationStopsOnClientErrorAndRetriesNetworkFailure() {
        StubServer.fcmReady = true
        try {
            user(me, "Я")
            signIn()
            until { app.pushProblem.value.startsWith("Не удалось получить токен Firebase") }
            app.vault.put("push_token", "")
            app.registerPush()
            until { app.pushProblem.value == "Сервер отклонил подключение push (HTTP 400). Проверьте авторизацию и сервер." }
            // No retry is pending after a 400: the next call registers at once instead of being dropped.
            app.vault.put("push_token", "fcm-token-$id")
            app.registerPush()
            until { app.pushReady.value }
            // With the server stopped, registration fails as a network error rather than a client
            // error.
            StubServer.stop()
            try {
                app.registerPush()
                until { app.pushProblem.value == "Не удалось зарегистрировать push. Проверьте интернет и повторите подключение." }
            } finally { StubServer.start() }
            // Runs 1.5 s of main-looper time after the restart, so the pending retry registers and
            // the problem clears.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
            until { app.pushReady.value && app.pushProblem.value.isEmpty() }
        } finally { StubServer.fcmReady = false }
    }

    /** Hands a data message to the app's messaging service, as Google Play services would. */
    private fun push(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply {
            data.forEach { (key, value) -> putString(key, value) }
            // A fresh random id makes each push a distinct message.
            putString("google.message_id", UUID.randomUUID().toString())
            putLong("google.sent_time", System.currentTimeMillis())
        }
        // A new service instance handles each push on the test thread.
        Robolectric.buildService(EliMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /** The caller's app starts a call to [target] over /ws; returns the call id. */
    private fun call(caller: String, target: String): String {
        val events = ArrayBlockingQueue<JSONObject>(16)
        // The socket signs in with login(caller)'s cookie and sends call_start to target.
        OkHttpClient().newWebSocket(Request.Builder().url("https://chat.example/ws").header("Cookie", login(caller)).build(), object : WebSocketListener() {
            // Frames that are not valid JSON are ignored.
            override fun onMessage(webSocket: WebSocket, text: String) { runCatching { events.add(JSONObject(text)) } }
        }).send("""{"type":"call_start","target_id":"$target","media":"audio","request_id":"r1"}""")
        // Skips other events until call_outgoing arrives; if 10 s pass with no event at all, the
        // test fails.
        while (true) {
            val event = events.poll(10, TimeUnit.SECONDS) ?: error("no call_outgoing")
            if (event.optString("type") == "call_outgoing") return event.getString("call_id")
        }
    }

    /**
     * Title and text are read from the notification's extras, and each is null when absent.
     */
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
