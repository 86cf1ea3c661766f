// Stand-in for the Eli server: the in-memory state (accounts, sessions, chats, messages, files, ...),
// the JSON shapes the app reads for users, groups and messages, and the shared message operations.
package eli.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class Account(val id: String, var name: String, var username: String, var email: String, var phone: String, var passwordHash: String) {
    var about = ""; var avatar = ""; var role = "user"; var pin: String? = null; var confirmed = false
    var banned = false; var banReason = ""; val createdAt = nowS(); var lastSeen = 0.0; var visibleAt = 0.0
    val devices = mutableSetOf<String>()                   // trusted X-Eli-Device-Id values
    val contacts = LinkedHashMap<String, String>()         // contact id -> own name for them ("" = none)
    val muted = mutableMapOf<String, Boolean>()            // "private:<id>" / "group:<id>"
    val cleared = mutableMapOf<String, Double>()           // chat key -> cleared through (timestamp)
    val wallpapers = mutableMapOf<String, Upload>()        // "oled" / "light"
    val categories = mutableListOf<JSONObject>()           // favourites categories {id, name, hue}
    val stickers = mutableListOf<JSONObject>()
    val missedCalls = mutableMapOf<String, Int>()          // peer id -> missed calls not yet read
    var adminPin: String? = null
    val isAdmin get() = role == "admin"
}

class Session(val token: String, val userId: String, val deviceId: String, val deviceName: String, val deviceType: String, val app: String) {
    val publicId = hex(8); val createdAt = nowS(); var lastActive = nowS()
    var unlock: String? = null                              // value of the ham_pin_unlock cookie once the PIN was entered
    var pushToken: String? = null; var panelUntil = 0.0     // admin panel PIN session
}

class Msg(val id: String, val chat: String, val senderId: String, var senderName: String, var text: String, val ts: Double) {
    var edited = false; var deleted = false; var pinnedAt = 0.0; var replyTo: String? = null; var category = ""
    var files = JSONArray(); val extra = JSONObject()       // custom_sticker, animated_emoji, contact, forwarded_from, kind, ...
    val reactions = LinkedHashMap<String, LinkedHashSet<String>>()
    val createdAt: String = iso(ts)
}

class Group(val id: String, var name: String, var creatorId: String) {
    val members = LinkedHashSet<String>(); var avatar = ""; var calendarUrl = ""; var calendarWeekly = false
    val createdAt = nowS()
}

class Upload(val key: String, val bytes: ByteArray, val mime: String, val name: String, val owner: String) {
    val url get() = "/uploads/$key"
    val version = hex(4)
    val kind = when { mime.startsWith("image/") -> "image"; mime.startsWith("video/") -> "video"; mime.startsWith("audio/") -> "audio"; else -> "file" }
    private val image by lazy { if (kind == "image") runCatching { javax.imageio.ImageIO.read(bytes.inputStream()) }.getOrNull() else null }
    fun json(): JSONObject = obj("url" to url, "name" to name, "type" to mime, "mime" to mime, "size" to bytes.size, "kind" to kind,
        "is_voice" to (kind == "audio" && name.startsWith("voice")))
        .apply { image?.let { put("width", it.width).put("height", it.height) } }
}

class ContactRequest(val id: String, val from: String, val to: String) { val createdAt = nowS() }
class Conn(val ws: WebSocket, val userId: String, val token: String)
class Mail(val to: String, val subject: String, val text: String, val code: String)

class Db {
    var seq = 1000
    val accounts = LinkedHashMap<String, Account>()
    val pending = mutableMapOf<String, JSONObject>()        // registration token -> {user, device_id, code, expires}
    val verifications = mutableMapOf<String, JSONObject>()  // verification id -> {user, device, code, ...}
    val sessions = LinkedHashMap<String, Session>()
    val messages = LinkedHashMap<String, Msg>()
    val chats = mutableMapOf<String, MutableList<Msg>>()    // "d:<a>:<b>" (ids sorted) or "g:<id>" -> messages, oldest first
    val readAt = mutableMapOf<String, Double>()             // "<chat>|<user>" -> read through
    val sentIds = mutableMapOf<String, String>()            // "<user>|<client id>" -> message id (idempotent sends)
    val groups = LinkedHashMap<String, Group>()
    val requests = mutableListOf<ContactRequest>()
    val uploads = mutableMapOf<String, Upload>()
    val sockets = mutableMapOf<String, MutableSet<Conn>>()
    val mail = mutableListOf<Mail>()
    val incidents = mutableListOf<JSONObject>()
    val jobs = mutableListOf<JSONObject>()                  // workspace jobs, each with _owner
    val contactSets = mutableListOf<JSONObject>()
    val ops = mutableMapOf<String, JSONObject>()            // idempotent operations by client id
    val loginQr = mutableMapOf<String, String>()            // desktop login QR token -> approving user id
    val noAnimation = mutableSetOf<String>()                // animated-emoji codes without an animation (404)
    val failures = mutableMapOf<String, MutableList<Double>>() // login failures per identifier
    val calls = LinkedHashMap<String, Call>()
    val groupCalls = LinkedHashMap<String, GroupCall>()
    val logs = ArrayDeque<JSONObject>()
    val admin = AdminState()
    var lastTs = 0.0
}

@Volatile var db = Db()

val random = SecureRandom()
fun nowS() = System.currentTimeMillis() / 1000.0
fun iso(ts: Double): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli((ts * 1000).toLong()))
fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
fun b64(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)
fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
fun nextId() = (++db.seq).toString()
fun code6() = (100000 + random.nextInt(900000)).toString()
/** Message timestamps are strictly increasing, so ordering by timestamp is ordering by arrival. */
fun nextTs(): Double = maxOf(nowS(), db.lastTs + 0.001).also { db.lastTs = it }
fun hashPassword(password: String, salt: String = hex(8)) = salt + ":" + sha256((salt + password).toByteArray())
fun checkPassword(a: Account, password: String) = hashPassword(password, a.passwordHash.substringBefore(':')) == a.passwordHash

fun log(message: String) {
    db.logs.addLast(obj("timestamp" to iso(nowS()), "message" to message))
    while (db.logs.size > 500) db.logs.removeFirst()
}

fun sendMail(to: String, subject: String, text: String, code: String) {
    db.mail += Mail(to, subject, text, code)
    println("[mail to $to] $subject\n$text")
}

fun newAccount(name: String, username: String, email: String, phone: String, password: String): Account {
    val a = Account(nextId(), name, username, email, phone, hashPassword(password))
    if (db.accounts.values.none { it.role != "service" }) a.role = "admin" // the first account runs the server
    db.accounts[a.id] = a
    return a
}

/** The "Eli" service account that posts admin broadcasts; it cannot sign in. */
fun serviceAccount(): Account = db.accounts.getOrPut("service") {
    Account("service", "Eli", "eli", "", "", "!").apply { confirmed = true; role = "service" }
}

// ---- chats ----
fun directKey(a: String, b: String) = "d:" + listOf(a, b).sorted().joinToString(":")
fun groupKey(id: String) = "g:$id"
fun participants(key: String): List<String> =
    if (key.startsWith("g:")) db.groups[key.removePrefix("g:")]?.members?.toList().orEmpty() else key.split(':').drop(1).distinct()
/** The id under which the viewer lists this chat: the other user, the group, or the viewer for Favourites. */
fun chatIdFor(key: String, viewer: String) = if (key.startsWith("g:")) key.removePrefix("g:") else participants(key).firstOrNull { it != viewer } ?: viewer
fun canSee(a: Account, key: String) = a.id in participants(key)
fun visible(a: Account, key: String): List<Msg> {
    val from = a.cleared[key] ?: 0.0
    return db.chats[key].orEmpty().filter { !it.deleted && it.ts > from }
}
fun unread(a: Account, key: String): Int {
    val read = db.readAt["$key|${a.id}"] ?: 0.0
    return visible(a, key).count { it.senderId != a.id && it.ts > read }
}
fun lastActivity(a: Account, key: String, fallback: Double) = visible(a, key).lastOrNull()?.ts ?: fallback

fun preview(m: Msg): String = when {
    m.text.isNotBlank() -> m.text.take(200)
    m.extra.has("custom_sticker") -> "Стикер"
    m.extra.has("contact") -> "Контакт"
    m.files.length() > 0 -> "📎 " + m.files.optJSONObject(0)?.optString("name").orEmpty()
    else -> "Сообщение"
}

fun withLast(j: JSONObject, a: Account, key: String, since: Double): JSONObject {
    val last = visible(a, key).lastOrNull()
    return j.put("unread_count", unread(a, key)).put("last_activity", last?.ts ?: since)
        .put("last_message_text", last?.text.orEmpty()).put("last_message_preview", last?.let(::preview).orEmpty())
        .put("last_message_sender_id", last?.senderId.orEmpty()).put("last_message_sender_name", last?.senderName.orEmpty())
}

fun online(u: Account) = db.sockets[u.id].orEmpty().isNotEmpty() || nowS() - u.visibleAt < 30

fun userJson(u: Account, viewer: Account?): JSONObject {
    val close = viewer != null && (viewer.id == u.id || u.id in viewer.contacts)
    val status = when {
        viewer == null || viewer.id == u.id -> ""
        u.id in viewer.contacts -> "accepted"
        db.requests.any { it.from == viewer.id && it.to == u.id } -> "outgoing"
        db.requests.any { it.from == u.id && it.to == viewer.id } -> "incoming"
        else -> ""
    }
    return obj("id" to u.id, "name" to u.name, "username" to u.username, "avatar" to u.avatar, "about" to u.about,
        "email" to if (close) u.email else "", "phone" to if (close) u.phone else "",
        "contact_name" to viewer?.contacts?.get(u.id).orEmpty(), "is_contact" to (status == "accepted"), "contact_status" to status,
        "online" to online(u), "last_seen" to u.lastSeen, "role" to u.role)
}

fun meJson(u: Account): JSONObject = userJson(u, u).put("is_admin", u.isAdmin).put("pin_enabled", u.pin != null)
    .put("created_at", u.createdAt)
    .put("wallpapers", JSONObject().apply { u.wallpapers.forEach { (theme, up) -> put(theme, up.version) } })
    .put("muted_chats", JSONObject().apply { u.muted.filterValues { it }.keys.forEach { put(it, true) } })

fun groupJson(g: Group, viewer: Account): JSONObject {
    val key = groupKey(g.id)
    return withLast(obj("id" to g.id, "name" to g.name, "avatar" to g.avatar, "creator_id" to g.creatorId,
        "members" to arr(g.members.mapNotNull { db.accounts[it] }.map { userJson(it, viewer) }), "member_count" to g.members.size,
        "calendar_url" to g.calendarUrl, "calendar_weekly" to g.calendarWeekly, "is_group" to true,
        "call_id" to db.groupCalls.values.firstOrNull { it.groupId == g.id }?.id.orEmpty()), viewer, key, g.createdAt)
}

fun msgJson(m: Msg, viewer: Account): JSONObject {
    val group = m.chat.startsWith("g:")
    val readers = participants(m.chat).filter { it == m.senderId || (db.readAt["${m.chat}|$it"] ?: 0.0) >= m.ts }
    val j = obj("id" to m.id, "sender_id" to m.senderId, "sender_name" to m.senderName,
        "sender_avatar" to db.accounts[m.senderId]?.avatar.orEmpty(), "text" to m.text, "type" to "message",
        "timestamp" to m.ts, "created_at" to m.createdAt, "edited" to m.edited, "deleted" to m.deleted, "pinned" to (m.pinnedAt > 0),
        "out" to (m.senderId == viewer.id), "files" to JSONArray(m.files.toString()), "read_by" to arr(readers),
        "reactions" to JSONObject().apply { m.reactions.forEach { (e, who) -> put(e, if (group) arr(who) else who.size) } })
    if (group) j.put("group_id", m.chat.removePrefix("g:")) else j.put("chat_with", chatIdFor(m.chat, viewer.id))
    if (m.files.length() > 0) j.put("file", m.files.getJSONObject(0))
    if (m.category.isNotBlank() || m.chat == directKey(viewer.id, viewer.id)) j.put("category_id", m.category)
    m.replyTo?.let { db.messages[it] }?.let { r ->
        j.put("reply", obj("id" to r.id, "text" to preview(r), "sender_id" to r.senderId, "sender_name" to r.senderName).apply {
            if (r.files.length() > 0) put("file", r.files.getJSONObject(0))
        })
    }
    m.extra.keys().forEach { j.put(it, m.extra.get(it)) }
    m.extra.optJSONObject("poll")?.let { j.put("poll", pollJson(it, viewer)) }
    return j
}

// ---- realtime delivery ----
fun push(userId: String, event: JSONObject) { db.sockets[userId]?.forEach { it.ws.send(event.toString()) } }

/** Tells every participant of a chat about a change, with the chat named from their side. */
fun pushChat(key: String, type: String, vararg fields: Pair<String, Any?>) {
    for (u in participants(key)) push(u, obj("type" to type, *fields).apply {
        if (key.startsWith("g:")) put("group_id", key.removePrefix("g:")) else put("chat_id", chatIdFor(key, u))
    })
}

fun markRead(a: Account, key: String) {
    val last = db.chats[key]?.lastOrNull()?.ts ?: return
    val k = "$key|${a.id}"
    if ((db.readAt[k] ?: 0.0) >= last) return
    db.readAt[k] = last
    val group = key.startsWith("g:")
    push(a.id, obj("type" to "messages_read", "account_id" to a.id, "chat_id" to chatIdFor(key, a.id),
        "chat_type" to if (group) "group" else "private", (if (group) "group_id" else "peer_id") to chatIdFor(key, a.id), "read_through" to last))
}

/** Resolves the chat a request names: recipient or group, checking that the caller may write there. */
fun targetChat(me: Account, body: JSONObject, userKey: String = "recipient_id", groupKey: String = "group_id"): String {
    val gid = body.optString(groupKey)
    if (gid.isNotBlank()) {
        val g = db.groups[gid] ?: throw Fail(404, "Группа не найдена.")
        if (me.id !in g.members) throw Fail(404, "Вы не участник этой группы.")
        return groupKey(gid)
    }
    val uid = body.optString(userKey).ifBlank { body.optString("chat_with") }
    if (uid.isBlank()) throw Fail(400, "Не выбран получатель.")
    if (uid == me.id) return directKey(me.id, me.id)
    val u = db.accounts[uid]?.takeIf { it.confirmed } ?: throw Fail(404, "Пользователь не найден.")
    val key = directKey(me.id, u.id)
    val allowed = u.id in me.contacts || u.id == "service" || db.chats[key].orEmpty().isNotEmpty() ||
        db.groups.values.any { me.id in it.members && u.id in it.members }
    if (!allowed) throw Fail(400, "Сначала добавьте пользователя в контакты.")
    return key
}

fun post(me: Account, key: String, text: String, files: JSONArray = JSONArray(), replyTo: String? = null, category: String = "", extra: JSONObject? = null): Msg {
    val m = Msg(nextId(), key, me.id, me.name, text, nextTs())
    m.files = files; m.replyTo = replyTo?.takeIf { db.messages[it]?.chat == key }; m.category = category
    extra?.keys()?.forEach { m.extra.put(it, extra.get(it)) }
    db.messages[m.id] = m
    db.chats.getOrPut(key) { mutableListOf() } += m
    db.readAt["$key|${me.id}"] = m.ts
    pushChat(key, "new_message", "message_id" to m.id, "sender_id" to me.id)
    return m
}

fun message(me: Account, id: String): Msg {
    val m = db.messages[id]?.takeIf { !it.deleted && canSee(me, it.chat) && it.ts > (me.cleared[it.chat] ?: 0.0) }
    return m ?: throw Fail(404, "Сообщение не найдено.")
}

fun canModify(me: Account, m: Msg) = me.isAdmin || m.senderId == me.id

fun deleteMessage(m: Msg) {
    m.deleted = true; m.pinnedAt = 0.0
    pushChat(m.chat, "message_deleted", "message_id" to m.id)
}

/** Copies a message into another chat as a forward. */
fun forward(me: Account, m: Msg, key: String, category: String): Msg {
    val origin = db.accounts[m.senderId]
    val extra = JSONObject(m.extra.toString()).put("forwarded_from", m.extra.optString("forwarded_from").ifBlank { origin?.name ?: m.senderName })
        .put("forward_from", m.extra.optString("forward_from").ifBlank { m.senderId }).put("forwarded_message_id", m.id)
    return post(me, key, m.text, JSONArray(m.files.toString()), category = category, extra = extra)
}

/** Resolves client file objects against the stored uploads. */
fun attachedFiles(list: List<JSONObject>): JSONArray = arr(list.map { f ->
    val key = f.optString("url").substringAfter("/uploads/", "").substringAfter("/files/").substringBefore('?')
    val up = db.uploads[key] ?: throw Fail(400, "Вложение не найдено. Загрузите файл снова.")
    up.json().apply { listOf("width", "height", "duration", "is_voice", "waveform", "thumbnail", "poster").forEach { k -> if (f.has(k)) put(k, f.get(k)) } }
})

fun storeUpload(bytes: ByteArray, mime: String, name: String, owner: String): Upload {
    val ext = name.substringAfterLast('.', "").lowercase().filter { it.isLetterOrDigit() }.take(8)
    val up = Upload(hex(1) + "/" + hex(12) + (if (ext.isNotEmpty()) ".$ext" else ""), bytes, mime.substringBefore(';').ifBlank { "application/octet-stream" }, name, owner)
    db.uploads[up.key] = up
    return up
}

/** Work that happens by itself: scheduled sends and reminders, call timeouts, backups, server updates. */
fun tick() {
    workspaceTick(); callTick(); adminTick()
}
