/*
 * Drives group calls through the Compose UI against StubServer, with GroupCallPeer objects acting
 * as the other members: they receive call_group_* events, record them in their events list, and
 * send their own. Each test signs in and reaches a call in one of three ways: from a group chat
 * (groupCall), from the contacts picker, or from an incoming invite. It then checks both the
 * screen and the state in model.app.groupCalls, and what the peer received. Waiting goes through
 * await, which advances the main looper in 50 ms steps so the app's timers and posted work run
 * between checks.
 */
package ru.fenbenex.nativeclient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import eli.stub.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Group calls: from a group chat, with chosen contacts, by invite, in the call, and reconnecting. */
class GroupCallTest : EliAppTest() {
    /**
     * A getter rather than a stored value, so every check reads the current group call state
     * instead of a snapshot taken when the test began.
     */
    private val call get() = model.app.groupCalls.state.value

    /**
     * Runs before each test, so starting or joining a call never stops at a permission request for
     * the microphone, camera or Bluetooth.
     */
    @Before fun grant() {
        shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
    }

    /** Waits while letting the app's main-thread timers run. */
    private fun await(check: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }
    /**
     * Matches the exact text, so the lookup fails if no node or more than one node shows it.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Gives the peer this app's vault deviceId and passes the video flag on to GroupCallPeer.
     */
    private fun peer(email: String, name: String, video: Boolean = false) = GroupCallPeer(email, name, model.app.vault.deviceId, video)
    /**
     * True only when our call is active and the peer's id is among the connected members, so waits
     * cover the built link and not just a sent invite.
     */
    private fun connectedTo(other: GroupCallPeer) = call.active && other.id in call.connected

    /** Starts a call from the group chat «Дача» shared with the peer, who joins it. */
    private fun groupCall(video: Boolean): GroupCallPeer {
        // The accounts and the shared group exist on StubServer before signIn, so the group chat
        // can be found as soon as the chat list appears.
        user(me, "Анна")
        val other = peer(peer, "Пётр", video)
        StubServer.createGroup(me, "Дача", peer)
        signIn()
        // Waiting for state.chat to be a group ensures the call buttons looked up next belong to
        // the group chat.
        waitFor("Дача"); click("Дача"); until { state.chat?.group == true }
        // The content description picks audio or video; the peer only learns of the call from the
        // call_group_invite it then receives.
        compose.onNodeWithContentDescription(if (video) "Видеозвонок" else "Аудиозвонок").performClick()
        await { other.has("call_group_invite") }
        other.join()
        // Two members means us and the peer; waiting for both the link and the count keeps callers
        // from acting on a half-built call.
        await { connectedTo(other) && call.members.size == 2 }
        return other
    }

    @Test
    fun groupChatVideoCallConnectsTheMembers() {
        val other = groupCall(video = true)
        // The status text alone is not enough: the peer's id must also appear in remoteVideos
        // before the video call counts as connected.
        await { has("В звонке") && other.id in model.app.groupCalls.remoteVideos }
        assert(call.video && call.name == "Дача")
    }

    @Test
    fun contactsCallFromThePickerAndASavedSet() {
        user(me, "Анна")
        val other = peer(peer, "Пётр")
        // The peer becomes a contact with a message in the chat before sign-in, the same setup
        // inCallControls uses for the contact it invites.
        StubServer.makeContacts(me, peer); StubServer.sendAs(peer, me, "Привет")
        signIn()
        compose.onNodeWithContentDescription("Звонки").performClick()
        click("Групповой звонок")
        waitFor("Пётр"); click("Пётр")
        click("Сохранить набор")
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextInput("Друзья")
        click("Сохранить")
        // The name field vanishing while the set's name appears shows the set was saved and the
        // dialog closed.
        until { !has("Название") && has("Друзья") }
        // Tapping the peer again deselects it, so the counter falls from 1/5 to 0/5 before the
        // saved set is tried.
        click("Пётр"); until { has("0/5") }
        // The saved set fills the selection again.
        click("Друзья"); until { has("1/5") }
        click("Позвонить")
        await { other.has("call_group_invite") }
        other.join()
        await { connectedTo(other) }
        // A call from chosen contacts has no group, so groupId stays blank, and it was started as
        // audio.
        assert(!call.video && call.groupId.isBlank())
    }

    @Test
    fun inviteIsJoinedOrDeclinedAndAWithdrawnInviteEnds() {
        user(me, "Анна")
        val other = peer(peer, "Пётр")
        val third = peer("third$id@eli.test", "Ольга")
        // Our server-side user id; the peers address their invites to it, and call_group_state
        // reports it as joined_id.
        val meId = StubServer.userId(me)
        signIn()
        // Declined: the invite goes away and nothing is joined.
        third.create(meId)
        await { call.invite }; waitFor("Ольга приглашает вас")
        click("Отклонить")
        await { !call.invite && !has("приглашает вас") }
        // Withdrawn: the caller leaves before we answer, and the invite turns into the server's message.
        other.create(meId)
        // Matching call.id to other.callId ensures this is the new invite and not what is left of
        // the declined one.
        await { call.invite && call.id == other.callId }
        // The only other member leaves before we answer, so the invite becomes the ended notice,
        // which must be dismissed before the next case.
        other.send("call_group_leave")
        await { has("Звонок завершён") }
        click("Закрыть"); await { !has("Звонок завершён") }
        // Joined.
        other.create(meId)
        await { call.invite && call.id == other.callId }
        click("Выбрать")
        await { connectedTo(other) && call.members.size == 2 }
        // The peer must have received a call_group_state naming our id as joined, which shows the
        // join went through the server and was passed on.
        assert(other.has("call_group_state") { it.optString("joined_id") == meId })
    }

    @Test
    fun inCallControls() {
        val other = groupCall(video = true)
        val third = peer("third$id@eli.test", "Ольга")
        StubServer.makeContacts(me, third.email); StubServer.sendAs(third.email, me, "Привет")
        // Each toggle is checked where it lands, in a call_group_media_state the peer received,
        // and not only on our screen.
        fun sent(check: (org.json.JSONObject) -> Boolean) = await { other.has("call_group_media_state", check) }
        click("Выключить")
        // After muting, the button's label turns into the unmute label.
        sent { it.optBoolean("muted") }; waitFor("Включить")
        click("Камера")
        sent { !it.optBoolean("camera") }
        // A member's volume, from their video.
        compose.onNode(hasClickAction() and SemanticsMatcher("a video") { listOf<androidx.compose.ui.semantics.SemanticsPropertyKey<*>>(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.Role).none { key -> key in it.config } })
            .performSemanticsAction(SemanticsActions.OnClick)
        // The clickable node tapped above has no text, content description or role, which picks
        // out the member's video tile; tapping it opens the volume sheet awaited here.
        waitFor("Громкость участника")
        // The slider is the sheet's only node with SetProgress; setting 0.5 must reach
        // call.volumes under the peer's id and show as 50%.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        await { call.volumes[other.id] == 0.5f && has("50%") }
        click("Готово")
        // The audio route.
        click("Громкость"); waitFor("Audio output")
        // The route sheet uses English labels; the automatic, headset-first route is picked, then
        // the sheet is closed.
        click("Автоматически · гарнитура в приоритете"); click("Done")
        await { !has("Audio output") }
        // Invite one more contact.
        click("2"); waitFor("Добавить участников")
        await { has("Ольга") }; click("Ольга"); click("Добавить")
        // The new contact's invite must carry this call's id, and the screen must confirm that the
        // invitations went out.
        await { third.has("call_group_invite") { it.optString("call_id") == call.id } && has("Приглашения отправлены") }
        // Minimise and back.
        compose.onNodeWithContentDescription("Свернуть").performClick(); until { !has("Выйти") }
        compose.onNodeWithContentDescription("Развернуть").performClick(); waitFor("Выйти")
        // Leave.
        compose.onNodeWithText("Выйти").performClick()
        // After we leave, the peer's call_group_state lists only one participant.
        await { !call.active && other.has("call_group_state") { it.getJSONArray("participants").length() == 1 } }
    }

    /**
     * True when every peer link has a sender whose track id matches; with no links at all it is
     * vacuously true, so it is only used inside an established call.
     */
    private fun sending(track: String) = model.app.groupCalls.links.values.all { link -> link.pc.senders.any { it.track()?.id() == track } }

    /** Taps the sharing button and plays the system's part: the consent answers, then Android runs CallService. */
    private fun share(accept: Boolean): CallService? {
        // The activity shadow queues every activity started for a result, including the system's
        // screen-capture consent.
        val activity = shadowOf(compose.activity)
        // The consent component comes from the platform's own createScreenCaptureIntent, so the
        // request can be told apart from anything else the app starts.
        val dialog = model.app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component
        click("Трансляция")
        var request: Intent? = null
        // Drains the queue of started-for-result activities and keeps the last one aimed at the
        // consent dialog, waiting until the app has actually asked.
        await { request = generateSequence { activity.nextStartedActivityForResult }.lastOrNull { it.intent.component == dialog }?.intent; request != null }
        // Plays the user's answer on the UI thread: RESULT_OK with an empty data Intent to accept,
        // RESULT_CANCELED to refuse.
        compose.runOnUiThread { activity.receiveResult(request, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent()) }
        // Idles the main looper so the app handles the result, and starts its service if it will,
        // before the service queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only a started service whose screen extra is true counts; when none is found, as after a
        // refusal, the method returns null.
        val started = generateSequence { shadowOf(model.app).nextStartedService }.lastOrNull { it.getBooleanExtra("screen", false) } ?: return null
        // Robolectric builds CallService from that intent and runs onCreate, then onStartCommand,
        // as Android does for a started service.
        return Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
    }

    @Test
    fun screenSharingSendsTheScreenInPlaceOfTheCamera() {
        groupCall(video = true)
        click("Демонстрация")
        // A cancelled consent changes nothing.
        assert(share(accept = false) == null && !call.screenOn && has("Трансляция") && sending("group-video"))
        val service = share(accept = true)!!
        // Only the media-projection bit of the service's foreground type is compared, so any other
        // types it declares do not affect the check.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // Accepting swaps the track sent on every link from group-video to group-screen.
        await { call.screenOn && has("Остановить") && sending("group-screen") }
        click("Остановить")
        // Stopping puts the camera track back on every link.
        await { !call.screenOn && has("Трансляция") && sending("group-video") }
    }

    @Test
    fun screenSharedInAnAudioCallIsOfferedAsANewTrack() {
        val other = groupCall(video = false)
        // Marks where the peer's events stood, so only events sent after sharing starts are
        // searched.
        val before = other.events.size
        click("Демонстрация"); share(accept = true)
        // An audio call has no video sender, so sharing must renegotiate: a new call_group_offer
        // whose SDP contains an m=video line.
        await { call.screenOn && sending("group-screen") && other.events.drop(before).any { it.optString("type") == "call_group_offer" && "m=video" in it.getJSONObject("sdp").getString("sdp") } }
    }

    @Test
    fun droppedMembersAreReconnected() {
        val other = groupCall(video = false)
        val meId = StubServer.userId(me)
        // The peer's network drops and comes back: it rejoins and our link to it is rebuilt.
        val offers = other.events.size
        // The peer drops its connection, connects again and rejoins the same call.
        other.drop(); other.connect(); other.join()
        // Either side may open the renegotiation, so an offer or an answer received by the peer
        // after the drop both count.
        await { call.status == "В звонке" && connectedTo(other) && other.events.drop(offers).any { it.optString("type") in setOf("call_group_offer", "call_group_answer") } }
        // Our network changes: the socket reconnects, we rejoin and every link is rebuilt.
        val before = other.events.size
        val network = model.app.getSystemService(ConnectivityManager::class.java)
        // Calling onAvailable on every registered network callback with a new network acts as the
        // device switching networks.
        shadowOf(network).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(4242)) }
        // The server tells the peer that we joined again with resumed set, a resume of the call
        // rather than a fresh join.
        await { other.events.drop(before).any { it.optString("type") == "call_group_state" && it.optString("joined_id") == meId && it.optBoolean("resumed") } }
        // An empty recovering set means no link is still being rebuilt.
        await { connectedTo(other) && call.recovering.isEmpty() }
    }
}
