// Stand-in for the Eli server: contacts and contact requests, contact QR codes, groups and their
// calendars, the profile and wallpapers, uploads and file downloads, stickers, and the workspace
// (scheduled sends and reminders).
package eli.stub

import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

private val qrKey = hex(32).toByteArray()
private fun hmac(data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(qrKey, "HmacSHA256")) }
    .doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
private val moscow = ZoneId.of("Europe/Moscow")

fun user(id: String): Account = db.accounts[id]?.takeIf { it.confirmed && it.role != "service" } ?: throw Fail(404, "Пользователь не найден.")

fun makeContacts(a: Account, b: Account) {
    a.contacts.putIfAbsent(b.id, ""); b.contacts.putIfAbsent(a.id, "")
    db.requests.removeIf { (it.from == a.id && it.to == b.id) || (it.from == b.id && it.to == a.id) }
    push(a.id, obj("type" to "contact_updated", "user_id" to b.id)); push(b.id, obj("type" to "contact_updated", "user_id" to a.id))
}

fun group(a: Account, id: String): Group = db.groups[id]?.takeIf { a.id in it.members } ?: throw Fail(404, "Группа не найдена.")
fun groupChanged(g: Group) = g.members.forEach { push(it, obj("type" to "group_updated", "group_id" to g.id)) }
fun requireOwner(a: Account, g: Group) { if (g.creatorId != a.id && !a.isAdmin) throw Fail(400, "Это может сделать только создатель группы.") }

fun leaveGroup(g: Group, userId: String) {
    g.members.remove(userId)
    push(userId, obj("type" to "group_deleted", "group_id" to g.id))
    if (g.members.isEmpty()) { db.groups.remove(g.id); return }
    if (g.creatorId == userId) g.creatorId = g.members.first()
    groupChanged(g)
}

fun addMembers(a: Account, g: Group, ids: List<String>) {
    ids.map(::user).forEach { g.members += it.id }
    if (g.members.size > 200) throw Fail(400, "В группе может быть не больше 200 участников.")
    groupChanged(g)
}

/** Reads the group's calendar (an iCalendar file uploaded to this server) and posts the coming week. */
fun postWeekEvents(g: Group, url: String) {
    val key = url.substringAfter("/uploads/", "").substringBefore('?')
    val ics = db.uploads[key]?.bytes?.toString(Charsets.UTF_8) ?: throw Fail(400, "Не удалось загрузить календарь. Загрузите файл .ics в Eli и укажите его ссылку.")
    val lines = ics.replace("\r\n", "\n").replace(Regex("\n[ \t]"), "").lines()
    val events = mutableListOf<Triple<LocalDateTime, String, String>>()
    var cur: MutableMap<String, String>? = null
    for (line in lines) when {
        line == "BEGIN:VEVENT" -> cur = mutableMapOf()
        line == "END:VEVENT" -> cur?.let { e ->
            val raw = e["DTSTART"] ?: return@let
            val at = runCatching {
                when {
                    raw.endsWith("Z") -> LocalDateTime.ofInstant(Instant.from(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").parse(raw)), moscow)
                    raw.length == 8 -> LocalDate.parse(raw, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay()
                    else -> LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                }
            }.getOrNull() ?: return@let
            events += Triple(at, e["SUMMARY"].orEmpty().replace("\\,", ",").replace("\\n", " "), e["DESCRIPTION"].orEmpty().replace("\\,", ",").replace("\\n", " "))
            cur = null
        }
        cur != null && ':' in line -> cur[line.substringBefore(':').substringBefore(';')] = line.substringAfter(':')
    }
    val today = LocalDate.now(moscow)
    val week = events.filter { !it.first.toLocalDate().isBefore(today) && it.first.toLocalDate().isBefore(today.plusDays(7)) }.sortedBy { it.first }
    val days = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")
    val text = StringBuilder("📅 События на неделю")
    if (week.isEmpty()) text.append("\n📅 ${days[today.dayOfWeek.value - 1]}, ${today.format(DateTimeFormatter.ofPattern("dd.MM"))}")
    week.groupBy { it.first.toLocalDate() }.forEach { (day, list) ->
        text.append("\n📅 ${days[day.dayOfWeek.value - 1]}, ${day.format(DateTimeFormatter.ofPattern("dd.MM"))}")
        list.forEachIndexed { i, e ->
            text.append("\n${i + 1}. ${e.second.ifBlank { "Событие" }} — ⏰ ${e.first.format(DateTimeFormatter.ofPattern("HH:mm"))}")
            if (e.third.isNotBlank()) text.append("\n📝 ${e.third}")
        }
    }
    val bot = db.accounts.getOrPut("calendar_bot") { Account("calendar_bot", "Календарь", "calendar", "", "", "!").apply { confirmed = true; role = "service" } }
    post(bot, groupKey(g.id), text.toString(), extra = obj("kind" to "calendar_alert"))
}

fun workspaceJson(j: JSONObject): JSONObject = JSONObject(j.toString()).apply {
    val pending = optString("status") == "pending"
    put("can_delete", true).put("can_reschedule", pending).put("can_edit_text", pending && optString("kind") == "send")
}

fun workspaceTick() {
    val now = nowS()
    for (j in db.jobs.filter { it.optString("status") == "pending" && it.optDouble("at") <= now }) {
        val a = db.accounts[j.optString("_owner")] ?: continue
        val result = runCatching {
            if (j.optString("kind") == "send") {
                val m = post(a, targetChat(a, j.getJSONObject("target")), j.getJSONObject("content").optString("text"))
                j.put("status", "sent").put("message_id", m.id)
            } else j.put("status", "ready")
        }
        result.onFailure { j.put("status", "error").put("error", it.message.orEmpty()) }
        push(a.id, obj("type" to "workspace_updated", "job_id" to j.optString("id")))
    }
    // Weekly calendars go out on Mondays at 09:00 Moscow time.
    val local = LocalDateTime.now(moscow)
    if (local.dayOfWeek.value == 1 && local.hour == 9) db.groups.values.filter { it.calendarWeekly && it.calendarUrl.isNotBlank() }.forEach { g ->
        val week = local.toLocalDate().toString()
        if (db.ops.put("calendar|${g.id}|$week", JSONObject()) == null) runCatching { postWeekEvents(g, g.calendarUrl) }
    }
}

fun fileResponse(up: Upload?, download: String? = null) = up?.let {
    bytesResponse(it.bytes, it.mime, "Cache-Control" to "private, max-age=86400").apply {
        if (download != null) setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(download, "UTF-8").replace("+", "%20"))
    }
} ?: throw Fail(404, "Файл не найден.")

fun peopleRoutes() {
    // ---- contacts ----
    route("GET", "/contacts/search") { c ->
        val a = c.me; val q = c.q("q").orEmpty().trim().removePrefix("@").lowercase()
        if (q.length < 2) return@route obj("users" to arr(emptyList()))
        val found = db.accounts.values.filter { u -> u.confirmed && !u.banned && u.id != a.id && u.role != "service" &&
            (u.name.lowercase().contains(q) || u.username.lowercase().contains(q) || u.email.equals(q, true) || (digits(q).length >= 10 && digits(u.phone) == digits(q))) }
        obj("users" to arr(found.take(50).map { userJson(it, a) }))
    }
    route("POST", "/contacts/request") { c ->
        val a = c.me; val b = user(c.body.optString("user_id"))
        if (b.id == a.id) throw Fail(400, "Нельзя добавить себя в контакты.")
        when {
            b.id in a.contacts -> obj("status" to "accepted")
            db.requests.any { it.from == b.id && it.to == a.id } -> { makeContacts(a, b); obj("status" to "accepted") }
            else -> {
                val r = db.requests.firstOrNull { it.from == a.id && it.to == b.id } ?: ContactRequest(nextId(), a.id, b.id).also { db.requests += it }
                push(b.id, obj("type" to "contact_request", "request_id" to r.id, "user_id" to a.id))
                obj("status" to "pending", "request_id" to r.id)
            }
        }
    }
    route("GET", "/contacts/card/{id}") { c -> obj("user" to userJson(user(c.p("id")), c.me)) }
    route("POST", "/contacts/respond") { c ->
        val a = c.me; val from = c.body.optString("user_id")
        val r = db.requests.firstOrNull { it.from == from && it.to == a.id } ?: throw Fail(404, "Заявка не найдена.")
        if (c.body.optString("action") == "accept") makeContacts(a, user(from))
        else { db.requests.remove(r); push(from, obj("type" to "contact_updated", "user_id" to a.id)) }
        ok()
    }
    route("POST", "/contacts/{id}/rename") { c ->
        val a = c.me; val id = c.p("id")
        if (id !in a.contacts) throw Fail(404, "Контакт не найден.")
        val name = c.body.optString("name").trim().take(64)
        a.contacts[id] = name
        obj("contact_name" to name)
    }
    route("DELETE", "/contacts/{id}") { c ->
        val a = c.me; val id = c.p("id")
        if (a.contacts.remove(id) == null && !db.requests.removeIf { it.from == a.id && it.to == id }) throw Fail(404, "Контакт не найден.")
        db.accounts[id]?.contacts?.remove(a.id)
        push(id, obj("type" to "contact_updated", "user_id" to a.id))
        ok()
    }
    route("POST", "/contacts/qr/create") { c ->
        val payload = b64(obj("u" to c.me.id, "e" to (nowS() + 600).toLong()).toString().toByteArray())
        obj("url" to "https://messenger.example/?eli_contact_qr=$payload.${hmac(payload)}", "expires_in" to 600)
    }
    route("POST", "/contacts/qr/accept") { c ->
        val token = c.body.optString("token")
        val payload = token.substringBefore('.')
        val data = runCatching { JSONObject(String(java.util.Base64.getUrlDecoder().decode(payload))) }.getOrNull()
        if (data == null || hmac(payload) != token.substringAfter('.') || data.optLong("e") < nowS()) throw Fail(400, "QR-код устарел. Попросите показать новый.")
        val other = user(data.optString("u"))
        if (other.id == c.me.id) throw Fail(400, "Это ваш собственный QR-код.")
        makeContacts(c.me, other)
        obj("user" to userJson(other, c.me))
    }
    // ---- groups ----
    route("POST", "/groups") { c ->
        val a = c.me; val name = c.body.optString("name").trim()
        if (name.isBlank() || name.length > 64) throw Fail(400, "Введите название группы до 64 символов.")
        val g = Group(nextId(), name, a.id).apply { members += a.id }
        db.groups[g.id] = g
        addMembers(a, g, c.body.strs("member_ids").distinct())
        obj("group" to groupJson(g, a))
    }
    route("POST", "/groups/{id}") { c ->
        val a = c.me; val g = group(a, c.p("id")); val b = c.body
        if (b.has("name")) b.optString("name").trim().let { if (it.isBlank() || it.length > 64) throw Fail(400, "Введите название группы до 64 символов."); g.name = it }
        if (b.has("calendar_url") || b.has("calendar_weekly")) {
            requireOwner(a, g); g.calendarUrl = b.optString("calendar_url", g.calendarUrl).trim(); g.calendarWeekly = b.optBoolean("calendar_weekly", g.calendarWeekly)
        }
        groupChanged(g); ok("message" to "Группа обновлена")
    }
    route("POST", "/groups/{id}/name") { c ->
        val g = group(c.me, c.p("id")); val name = c.body.optString("name").trim()
        if (name.isBlank() || name.length > 64) throw Fail(400, "Введите название группы до 64 символов.")
        g.name = name; groupChanged(g); ok("message" to "Название изменено")
    }
    route("DELETE", "/groups/{id}") { c ->
        val a = c.me; val g = group(a, c.p("id")); requireOwner(a, g)
        db.groups.remove(g.id); g.members.forEach { push(it, obj("type" to "group_deleted", "group_id" to g.id)) }
        ok("message" to "Группа удалена")
    }
    route("POST", "/groups/{id}/members") { c ->
        val a = c.me; val g = group(a, c.p("id"))
        val remove = c.body.strs("remove_member_ids")
        if (remove.isNotEmpty()) { requireOwner(a, g); remove.filter { it in g.members && it != g.creatorId }.forEach { leaveGroup(g, it) } }
        addMembers(a, g, c.body.strs("member_ids").filter { it !in g.members })
        obj("group" to groupJson(g, a), "message" to "Участники обновлены")
    }
    route("POST", "/groups/{id}/leave") { c -> leaveGroup(group(c.me, c.p("id")), c.me.id); ok() }
    route("POST", "/groups/{id}/avatar") { c ->
        val g = group(c.me, c.p("id")); val url = c.body.optString("avatar")
        if (url.isNotBlank() && db.uploads[url.substringAfter("/uploads/", "").substringAfter("/files/")] == null) throw Fail(400, "Загрузите изображение снова.")
        g.avatar = url; groupChanged(g); ok("avatar" to url)
    }
    route("POST", "/groups/{id}/calendar") { c ->
        val a = c.me; val g = group(a, c.p("id")); requireOwner(a, g)
        g.calendarUrl = c.body.optString("calendar_url").trim(); g.calendarWeekly = c.body.optBoolean("calendar_weekly")
        groupChanged(g); ok("message" to "Календарь сохранён")
    }
    route("POST", "/groups/{id}/send-week-events") { c ->
        val a = c.me; val g = group(a, c.p("id")); requireOwner(a, g)
        postWeekEvents(g, c.body.optString("calendar_url").ifBlank { g.calendarUrl }); ok("message" to "События недели отправлены")
    }
    route("GET", "/groups/{id}/member-candidates") { c ->
        val a = c.me; val g = group(a, c.p("id")); val q = c.q("q").orEmpty().trim().lowercase()
        val list = a.contacts.keys.mapNotNull { db.accounts[it] }.filter { it.id !in g.members && (q.isBlank() || it.name.lowercase().contains(q) || it.username.lowercase().contains(q)) }
        obj("users" to arr(list.map { userJson(it, a) }))
    }
    // ---- profile ----
    route("POST", "/profile") { c ->
        val a = c.me; val b = c.body
        val name = if (b.has("name")) b.optString("name").trim() else null
        val username = if (b.has("username")) b.optString("username").trim().removePrefix("@") else null
        val phone = if (b.has("phone")) b.optString("phone").trim() else null
        checkProfile(a, name, username, null, phone)
        if (b.has("about") && b.optString("about").length > 300) throw Fail(400, "Расскажите о себе короче: до 300 символов.")
        name?.let { a.name = it }; username?.let { a.username = it }; phone?.let { a.phone = it }
        if (b.has("about")) a.about = b.optString("about").trim()
        a.contacts.keys.forEach { push(it, obj("type" to "contact_updated", "user_id" to a.id)) }
        obj("user" to meJson(a))
    }
    route("POST", "/profile/avatar") { c ->
        val a = c.me; val mime = c.header("Content-Type").orEmpty()
        if (!mime.startsWith("image/") || c.bytes.isEmpty()) throw Fail(400, "Выберите изображение.")
        a.avatar = storeUpload(c.bytes, mime, c.fileName, a.id).url
        a.contacts.keys.forEach { push(it, obj("type" to "contact_updated", "user_id" to a.id)) }
        obj("user" to meJson(a), "avatar" to a.avatar)
    }
    route("POST", "/profile/wallpaper") { c ->
        val a = c.me; val theme = c.header("X-Wallpaper-Theme").orEmpty(); val mime = c.header("Content-Type").orEmpty()
        if (theme !in listOf("oled", "light")) throw Fail(400, "Неизвестная тема обоев.")
        if (!mime.startsWith("image/") || c.bytes.isEmpty() || c.bytes.size > 12 shl 20) throw Fail(400, "Выберите изображение до 12 МБ.")
        val up = storeUpload(c.bytes, mime, c.fileName, a.id).also { a.wallpapers[theme] = it }
        // url is the value the profile's wallpapers[theme] then holds, so the app knows the image it sent.
        obj("url" to up.version, "version" to up.version)
    }
    route("DELETE", "/profile/wallpaper") { c -> c.me.wallpapers.remove(c.header("X-Wallpaper-Theme").orEmpty()); ok() }
    route("GET", "/profile/wallpaper/{theme}") { c -> fileResponse(c.me.wallpapers[c.p("theme")]) }
    // ---- files ----
    route("POST", "/upload") { c ->
        if (c.bytes.isEmpty()) throw Fail(400, "Файл пустой.")
        if (c.bytes.size > 200 shl 20) throw Fail(413, "Файл больше 200 МБ.")
        obj("file" to storeUpload(c.bytes, c.header("Content-Type").orEmpty(), c.fileName, c.me.id).json())
    }
    for (prefix in listOf("uploads", "files", "avatars")) route("GET", "/$prefix/{a}/{b}") { c -> fileResponse(db.uploads[c.p("a") + "/" + c.p("b")]) }
    route("GET", "/download/{file}") { c ->
        val up = db.uploads.values.firstOrNull { it.key.substringAfter('/') == c.p("file") }
        fileResponse(up, c.q("name")?.ifBlank { null } ?: up?.name)
    }
    // ---- stickers ----
    route("GET", "/stickers") { c -> obj("stickers" to arr(c.me.stickers)) }
    route("POST", "/stickers") { c ->
        val a = c.me; val b = c.body
        val text = b.optString("text").trim()
        if (text.length > 90) throw Fail(400, "Текст стикера — до 90 символов.")
        val media = b.optString("media_url")
        if (text.isBlank() && media.isBlank()) throw Fail(400, "Добавьте текст или изображение.")
        if (media.isNotBlank() && db.uploads[media.substringAfter("/uploads/", "")] == null) throw Fail(400, "Загрузите изображение снова.")
        if (a.stickers.size >= 24) throw Fail(400, "Можно сохранить не больше 24 стикеров.")
        val s = JSONObject(b.toString()).put("id", nextId()).put("text", text).put("created_at", nowS())
        a.stickers += s
        obj("sticker" to s)
    }
    route("DELETE", "/stickers/{id}") { c -> if (!c.me.stickers.removeIf { it.optString("id") == c.p("id") }) throw Fail(404, "Стикер не найден."); ok() }
    // ---- workspace ----
    route("GET", "/api/workspace") { c ->
        val a = c.me
        obj("jobs" to arr(db.jobs.filter { it.optString("_owner") == a.id }.sortedBy { it.optDouble("at") }.map(::workspaceJson)),
            "contact_sets" to arr(db.contactSets.filter { it.optString("_owner") == a.id }))
    }
    route("POST", "/api/workspace/jobs") { c ->
        val a = c.me; val b = c.body
        val kind = b.optString("kind").takeIf { it == "send" || it == "reminder" } ?: throw Fail(400, "Неизвестный вид задачи.")
        val at = b.optDouble("at", 0.0)
        if (!(at > nowS())) throw Fail(400, "Выберите время в будущем.")
        val key = targetChat(a, b)
        val target = if (key.startsWith("g:")) obj("group_id" to key.removePrefix("g:")) else obj("recipient_id" to chatIdFor(key, a.id))
        val id = b.optString("id").ifBlank { hex(16) }
        val existing = db.jobs.firstOrNull { it.optString("id") == id && it.optString("_owner") == a.id }
        if (existing != null && existing.optString("status") != "pending") throw Fail(400, "Задача уже выполнена.")
        val content = if (kind == "send") obj("text" to b.optString("text").ifBlank { throw Fail(400, "Введите текст сообщения.") })
            else message(a, b.optString("message_id")).let { obj("text" to preview(it)) }
        val job = (existing ?: JSONObject().also { db.jobs += it }).put("id", id).put("_owner", a.id).put("kind", kind).put("at", at)
            .put("status", "pending").put("target", target).put("content", content).put("created_at", nowS())
        if (kind == "reminder") job.put("message_id", b.optString("message_id"))
        obj("job" to workspaceJson(job))
    }
    route("POST", "/api/workspace/jobs/action") { c ->
        val a = c.me
        val job = db.jobs.firstOrNull { it.optString("id") == c.body.optString("id") && it.optString("_owner") == a.id } ?: throw Fail(404, "Задача не найдена.")
        when (c.body.optString("action")) {
            "cancel" -> if (job.optString("status") == "pending") job.put("status", "cancelled") else throw Fail(400, "Задача уже выполнена.")
            "dismiss", "complete" -> db.jobs.remove(job)
            else -> throw Fail(400, "Неизвестное действие.")
        }
        ok()
    }
    route("POST", "/api/workspace/contact-sets") { c ->
        val a = c.me; val b = c.body
        val name = b.optString("name").trim().ifBlank { throw Fail(400, "Введите название набора.") }
        val id = b.optString("id").ifBlank { hex(16) }
        db.contactSets.removeIf { it.optString("id") == id && it.optString("_owner") == a.id }
        db.contactSets += obj("id" to id, "_owner" to a.id, "name" to name, "members" to (b.optJSONArray("members") ?: JSONArray()))
        ok()
    }
    route("POST", "/api/workspace/jobs/delete") { c ->
        if (!db.jobs.removeIf { it.optString("id") == c.body.optString("id") && it.optString("_owner") == c.me.id }) throw Fail(404, "Задача не найдена.")
        ok()
    }
}
