// Stand-in for the Eli server: the /ws realtime socket (session-cookie authenticated; "ping" -> "pong";
// typing relay; event delivery) and call signalling for 1:1 and group calls, plus the call REST routes.
package eli.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class Call(val id: String, val callerId: String, val calleeId: String, val media: String) {
    var active = false; val startedAt = nowS()
    val conns = mutableMapOf<String, WebSocket>()          // user -> the socket that took part in the call
    val lost = mutableMapOf<String, Double>()              // user -> since when they have had no socket
    fun peer(of: String) = if (of == callerId) calleeId else callerId
}

class GroupCall(val id: String, val groupId: String, val name: String, val media: String) {
    val participants = LinkedHashMap<String, JSONObject>()
    val conns = mutableMapOf<String, WebSocket>()
    val invited = mutableSetOf<String>()
    val lost = mutableMapOf<String, Double>()
}

fun open(userId: String, ws: WebSocket?) = ws != null && db.sockets[userId].orEmpty().any { it.ws === ws }
/** Sends to the socket a call is bound to, or to every socket of the user when that one is gone. */
fun sendTo(userId: String, ws: WebSocket?, event: JSONObject) { if (open(userId, ws)) ws!!.send(event.toString()) else push(userId, event) }
fun busy(userId: String) = db.calls.values.any { userId == it.callerId || userId == it.calleeId } || db.groupCalls.values.any { userId in it.participants }

fun endCall(call: Call, to: String?, type: String = "call_ended") {
    db.calls.remove(call.id)
    if (!call.active) call.calleeId.let { callee -> db.accounts[callee]?.missedCalls?.merge(call.callerId, 1, Int::plus) }
    to?.let { sendTo(it, call.conns[it], obj("type" to type, "call_id" to call.id)) }
}

fun groupState(call: GroupCall, joined: String = "", resumed: Boolean = false) {
    val event = obj("type" to "call_group_state", "call_id" to call.id, "group_id" to call.groupId, "name" to call.name, "media" to call.media,
        "participants" to arr(call.participants.values), "joined_id" to joined, "resumed" to resumed)
    call.participants.keys.forEach { sendTo(it, call.conns[it], event) }
}

fun invite(call: GroupCall, from: Account, ids: Collection<String>) {
    for (id in ids) {
        if (id == from.id || id in call.participants || db.accounts[id] == null) continue
        call.invited += id
        push(id, obj("type" to "call_group_invite", "call_id" to call.id, "group_id" to call.groupId, "name" to call.name,
            "media" to call.media, "caller_id" to from.id, "caller_name" to from.name))
    }
}

fun leaveGroupCall(call: GroupCall, userId: String) {
    call.participants.remove(userId); call.conns.remove(userId); call.lost.remove(userId)
    if (call.participants.isEmpty()) {
        db.groupCalls.remove(call.id)
        call.invited.forEach { push(it, obj("type" to "call_group_error", "call_id" to call.id, "fatal" to true, "message" to "Звонок завершён")) }
    } else groupState(call)
}

fun signal(ws: WebSocket, me: Account, m: JSONObject) {
    val type = m.optString("type")
    val callId = m.optString("call_id")
    fun reply(vararg f: Pair<String, Any?>) { ws.send(obj(*f).toString()) }
    when (type) {
        "typing" -> {
            val gid = m.optString("group_id")
            val event = obj("type" to "typing", "sender_id" to me.id, "active" to m.optBoolean("active"))
            if (gid.isNotBlank()) db.groups[gid]?.takeIf { me.id in it.members }?.members?.filter { it != me.id }?.forEach { push(it, JSONObject(event.toString()).put("group_id", gid)) }
            else m.optString("target_id").takeIf { it != me.id && (it in me.contacts || db.chats.containsKey(directKey(me.id, it))) }?.let { push(it, event) }
        }
        "call_start" -> {
            val target = m.optString("target_id"); val request = m.optString("request_id")
            val callee = db.accounts[target]?.takeIf { it.confirmed && it.id != me.id && it.role != "service" }
            when {
                callee == null -> reply("type" to "call_error", "request_id" to request, "message" to "Контакт недоступен")
                busy(me.id) -> reply("type" to "call_error", "request_id" to request, "message" to "Сначала завершите текущий звонок")
                busy(callee.id) -> { callee.missedCalls.merge(me.id, 1, Int::plus); reply("type" to "call_busy", "request_id" to request, "message" to "Контакт занят") }
                else -> {
                    val call = Call(hex(16), me.id, callee.id, if (m.optString("media") == "video") "video" else "audio")
                    call.conns[me.id] = ws
                    db.calls[call.id] = call
                    reply("type" to "call_outgoing", "call_id" to call.id, "request_id" to request, "target_id" to callee.id)
                    push(callee.id, obj("type" to "call_incoming", "call_id" to call.id, "caller_id" to me.id, "caller_name" to me.name,
                        "caller_avatar" to me.avatar, "media" to call.media))
                }
            }
        }
        "call_accept", "call_reject", "call_cancel", "call_end", "call_ping", "webrtc_offer", "webrtc_answer", "webrtc_ice", "webrtc_restart_request" -> {
            val call = db.calls[callId]?.takeIf { me.id == it.callerId || me.id == it.calleeId }
                ?: return if (type != "call_ping" && type != "call_end") reply("type" to "call_ended", "call_id" to callId) else Unit
            val peer = call.peer(me.id)
            when (type) {
                "call_accept" -> if (me.id == call.calleeId && !call.active) {
                    call.active = true; call.conns[me.id] = ws
                    db.sockets[me.id].orEmpty().filter { it.ws !== ws }.forEach { it.ws.send(obj("type" to "call_ended", "call_id" to call.id).toString()) }
                    sendTo(peer, call.conns[peer], obj("type" to "call_accepted", "call_id" to call.id))
                }
                "call_reject" -> {
                    if (me.id == call.calleeId) db.sockets[me.id].orEmpty().filter { it.ws !== ws }.forEach { it.ws.send(obj("type" to "call_ended", "call_id" to call.id).toString()) }
                    call.active = true; endCall(call, peer, "call_rejected")
                }
                "call_cancel" -> endCall(call, peer, "call_cancelled")
                "call_end" -> if (me.id == call.calleeId) { call.active = true; endCall(call, peer) } else endCall(call, peer, if (!call.active && me.id == call.callerId) "call_cancelled" else "call_ended")
                "call_ping" -> Unit
                else -> sendTo(peer, call.conns[peer], JSONObject(m.toString()).put("sender_id", me.id))
            }
        }
        "call_group_create" -> {
            val ids = m.strs("participant_ids")
            if (ids.size !in 1..5 || ids.distinct().size != ids.size || ids.any { db.accounts[it] == null || it == me.id }) return reply("type" to "call_group_error", "call_id" to "", "fatal" to true, "message" to "Выберите от 1 до 5 контактов")
            if (busy(me.id)) return reply("type" to "call_group_error", "call_id" to "", "fatal" to true, "message" to "Сначала завершите текущий звонок")
            val call = GroupCall(hex(16), "", "Групповой звонок", if (m.optString("media") == "video") "video" else "audio")
            db.groupCalls[call.id] = call
            call.participants[me.id] = obj("id" to me.id, "name" to me.name, "avatar" to me.avatar, "muted" to false, "camera" to (call.media == "video"))
            call.conns[me.id] = ws
            invite(call, me, ids)
            groupState(call, me.id)
        }
        "call_group_join" -> {
            val joinId = m.optString("join_call_id"); val gid = m.optString("group_id")
            fun error(text: String) = reply("type" to "call_group_error", "call_id" to joinId, "fatal" to true, "message" to text)
            var call = joinId.takeIf { it.isNotBlank() }?.let { db.groupCalls[it] }
            if (joinId.isNotBlank() && call == null) return error("Звонок уже завершён")
            if (call == null) {
                val g = db.groups[gid]?.takeIf { me.id in it.members } ?: return error("Группа не найдена")
                call = db.groupCalls.values.firstOrNull { it.groupId == gid }
                    ?: GroupCall(hex(16), gid, g.name, if (m.optString("media") == "video") "video" else "audio").also { db.groupCalls[it.id] = it; invite(it, me, g.members) }
            }
            val allowed = me.id in call.invited || me.id in call.participants || db.groups[call.groupId]?.members?.contains(me.id) == true
            if (!allowed) return error("Вас не приглашали в этот звонок")
            if (db.calls.values.any { me.id == it.callerId || me.id == it.calleeId } || db.groupCalls.values.any { it !== call && me.id in it.participants }) return error("Сначала завершите текущий звонок")
            val resumed = me.id in call.participants
            call.participants.getOrPut(me.id) { obj("id" to me.id, "name" to me.name, "avatar" to me.avatar, "muted" to false, "camera" to (m.optString("media", call.media) == "video")) }
            call.conns[me.id] = ws; call.invited.remove(me.id); call.lost.remove(me.id)
            groupState(call, me.id, resumed)
        }
        else -> if (type.startsWith("call_group_")) {
            val call = db.groupCalls[callId]?.takeIf { me.id in it.participants }
                ?: return if (type == "call_group_leave" || type == "call_group_ping") Unit else reply("type" to "call_group_error", "call_id" to callId, "fatal" to true, "message" to "Звонок уже завершён")
            call.conns[me.id] = ws
            when (type) {
                "call_group_leave" -> leaveGroupCall(call, me.id)
                "call_group_add_participants" -> {
                    val ids = m.strs("participant_ids").filter { it !in call.participants }
                    if (call.participants.size + ids.size > 6) return reply("type" to "call_group_error", "call_id" to call.id, "fatal" to false, "message" to "В звонке может быть не больше 6 участников")
                    invite(call, me, ids)
                    reply("type" to "call_group_participants_invited", "call_id" to call.id, "participant_ids" to arr(ids))
                }
                "call_group_media_state" -> {
                    call.participants[me.id]!!.put("muted", m.optBoolean("muted")).put("camera", m.optBoolean("camera"))
                    val event = JSONObject(m.toString()).put("sender_id", me.id)
                    call.participants.keys.filter { it != me.id }.forEach { sendTo(it, call.conns[it], event) }
                }
                "call_group_ping" -> Unit
                "call_group_offer", "call_group_answer", "call_group_ice", "call_group_restart" -> {
                    val target = m.optString("target_id").takeIf { it in call.participants } ?: return
                    sendTo(target, call.conns[target], JSONObject(m.toString()).put("sender_id", me.id))
                }
            }
        }
    }
}

/** Calls whose party has had no socket for 30 s end; unanswered calls stop ringing after 60 s. */
fun callTick() {
    val now = nowS()
    for (call in db.calls.values.toList()) {
        if (!call.active && now - call.startedAt > 60) { endCall(call, call.callerId); push(call.calleeId, obj("type" to "call_ended", "call_id" to call.id)); continue }
        for (u in listOf(call.callerId, call.calleeId)) {
            if (db.sockets[u].isNullOrEmpty()) call.lost.putIfAbsent(u, now) else call.lost.remove(u)
        }
        call.lost.entries.firstOrNull { now - it.value > 30 }?.let { endCall(call, call.peer(it.key)) }
    }
    for (call in db.groupCalls.values.toList()) {
        for (u in call.participants.keys.toList()) {
            if (open(u, call.conns[u])) call.lost.remove(u)
            else if (now - call.lost.getOrPut(u) { now } > 30) leaveGroupCall(call, u)
        }
    }
}

class SignalListener(private val userId: String, private val token: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
        db.sockets.getOrPut(userId) { mutableSetOf() } += Conn(webSocket, userId, token)
        db.accounts[userId]?.lastSeen = nowS()
    }
    override fun onMessage(webSocket: WebSocket, text: String) {
        synchronized(lock) {
            if (text == "ping") { webSocket.send("pong"); return }
            if (db.sessions[token] == null) { webSocket.close(1008, "session ended"); return }
            val me = db.accounts[userId] ?: return
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return
            runCatching { signal(webSocket, me, m) }.onFailure { it.printStackTrace() }
        }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null); gone(webSocket) }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    private fun gone(ws: WebSocket) = synchronized(lock) {
        db.sockets[userId]?.let { set -> set.removeIf { it.ws === ws }; if (set.isEmpty()) db.sockets.remove(userId) }
        db.accounts[userId]?.lastSeen = nowS()
    }
}

fun signalRoutes() {
    route("GET", "/ws", Auth.SESSION) { c ->
        if (pinLocked(c)) throw Fail(403, "Введите PIN-код.")
        MockResponse().withWebSocketUpgrade(SignalListener(c.me.id, c.session!!.token))
    }
    route("GET", "/api/calls/config") { obj("iceServers" to arr(emptyList())) }
    route("GET", "/api/calls/incoming") { c ->
        val call = db.calls.values.firstOrNull { it.calleeId == c.me.id && !it.active }
        obj("call" to call?.let { obj("call_id" to it.id, "caller_id" to it.callerId, "caller_name" to db.accounts[it.callerId]?.name.orEmpty(), "media" to it.media) })
    }
    route("POST", "/api/calls/missed/read") { c -> c.me.missedCalls.remove(c.body.optString("peer_id")); ok() }
}
