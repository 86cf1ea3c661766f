/*
 * Plays one extra member of a group call from the test JVM. Construction creates the user in
 * StubServer, logs in over HTTPS for a session cookie and opens a /ws socket. Every incoming frame
 * except "pong" is recorded in events and handled while holding a lock on the instance. Invite and
 * state frames set callId and groupId, which send stamps into every outgoing frame, so join works
 * only once those are known. State frames reconcile one PeerConnection per other member, and offer
 * and answer frames complete each link's SDP exchange.
 */
package ru.fenbenex.nativeclient

import eli.stub.StubServer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

/**
 * Another member of a group call: a user signed in over HTTPS with its own /ws socket that joins,
 * offers and answers per member as a group-call client does (the smaller id offers; its own
 * resume rebuilds every link, another member's resume that member's link), with an org.webrtc
 * connection per member for the SDP.
 */
class GroupCallPeer(val email: String, name: String, device: String, private val video: Boolean = false) {
    val id = StubServer.createUser(name, email.substringBefore('@'), email, "secret123", device = device)
    /**
     * A thread-safe list, since the socket thread appends to it while tests read it.
     */
    val events = CopyOnWriteArrayList<JSONObject>()
    /**
     * Volatile because the socket thread writes it and the test thread reads it.
     */
    @Volatile var callId = ""
    @Volatile var groupId = ""
    private val client = OkHttpClient()
    /**
     * Logs in once at construction; the Cookie header joins the name=value part of each Set-Cookie
     * with "; ".
     */
    private val cookie = client.newCall(Request.Builder().url("https://chat.example/auth/login").header("X-Eli-Device-Id", device)
        .post(JSONObject().put("identifier", email).put("password", "secret123").toString().toRequestBody()).build()).execute()
        .use { it.headers("Set-Cookie").joinToString("; ") { c -> c.substringBefore(';') } }
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    /**
     * One connection per other member, keyed by their user id.
     */
    private val links = ConcurrentHashMap<String, PeerConnection>()
    private lateinit var socket: WebSocket

    init { connect() }

    fun connect() {
        val opened = CompletableFuture<Unit>()
        socket = client.newWebSocket(Request.Builder().url("https://chat.example/ws").header("Cookie", cookie).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { opened.complete(Unit) }
            // Locks the outer GroupCallPeer, not the listener, so frame handling never
            // interleaves, even across reconnects.
            override fun onMessage(webSocket: WebSocket, text: String) { if (text != "pong") synchronized(this@GroupCallPeer) { received(JSONObject(text)) } }
        })
        // Blocks until the socket opens; after 10 seconds get throws a timeout instead.
        opened.get(10, TimeUnit.SECONDS)
    }

    /** The socket drops without a goodbye, as on a lost network. */
    fun drop() = socket.cancel()
    fun has(type: String, check: (JSONObject) -> Boolean = { true }) = events.any { it.optString("type") == type && check(it) }
    /**
     * Every frame carries the current callId, which is empty before any invite or state arrives.
     */
    fun send(type: String, vararg fields: Pair<String, Any>) { socket.send(JSONObject().put("type", type).put("call_id", callId).apply { fields.forEach { put(it.first, it.second) } }.toString()) }
    fun join() = send("call_group_join", "group_id" to groupId, "join_call_id" to callId, "media" to if (video) "video" else "audio")
    fun create(vararg ids: String) = send("call_group_create", "participant_ids" to JSONArray(ids), "media" to if (video) "video" else "audio")

    private fun received(event: JSONObject) {
        events += event
        val sender = event.optString("sender_id")
        when (event.optString("type")) {
            "call_group_invite" -> { callId = event.optString("call_id"); groupId = event.optString("group_id") }
            "call_group_state" -> {
                callId = event.optString("call_id")
                val ids = (0 until event.getJSONArray("participants").length()).map { event.getJSONArray("participants").getJSONObject(it).optString("id") }
                val joined = event.optString("joined_id")
                // On a resume, links are rebuilt: all of them if this peer was the one who
                // rejoined, otherwise only the link to the member who rejoined.
                if (event.optBoolean("resumed")) (if (joined == id) links.keys.toList() else listOf(joined)).forEach { links.remove(it)?.close() }
                // Closes links to members no longer listed in the call.
                links.keys.filterNot(ids::contains).forEach { links.remove(it)?.close() }
                ids.filter { it != id && !links.containsKey(it) }.forEach { member ->
                    val pc = link(member)
                    // Only the side whose id sorts lower sends the offer, so each pair makes one
                    // offer; for example, between "a1" and "b2", "a1" offers.
                    if (id < member) { val offer = sdp { pc.createOffer(it, MediaConstraints()) }; set(pc, true, offer); send("call_group_offer", "target_id" to member, "sdp" to sdpJson(offer)) }
                }
            }
            "call_group_offer" -> {
                // An offer may arrive before the state frame that would create its link, so the
                // link is made here when missing.
                val pc = links[sender] ?: link(sender)
                set(pc, false, SessionDescription(SessionDescription.Type.OFFER, event.getJSONObject("sdp").getString("sdp")))
                val answer = sdp { pc.createAnswer(it, MediaConstraints()) }
                set(pc, true, answer)
                send("call_group_answer", "target_id" to sender, "sdp" to sdpJson(answer))
            }
            "call_group_answer" -> links[sender]?.let { set(it, false, SessionDescription(SessionDescription.Type.ANSWER, event.getJSONObject("sdp").getString("sdp"))) }
        }
    }

    /**
     * Creates the connection and registers it under the member's id before any SDP is set on it.
     */
    private fun link(member: String): PeerConnection = peerConnection(factory, video).also { links[member] = it }

    private fun set(pc: PeerConnection, local: Boolean, description: SessionDescription) = setSdp(pc, local, description)
}
