// Stand-in for the Eli server: the chat list heartbeat, message pages and context, sending, editing,
// deleting, reactions, pins, forwards, Favourites with categories, and per-chat mute and clear.
package eli.stub

import org.json.JSONObject

/** The chats a user sees: contacts, anyone they have a direct chat with, and their own Favourites. */
fun chatList(a: Account): List<JSONObject> {
    val partners = LinkedHashSet<String>(a.contacts.keys)
    db.chats.keys.filter { it.startsWith("d:") && a.id in participants(it) && visible(a, it).isNotEmpty() }
        .forEach { partners += chatIdFor(it, a.id) }
    partners.remove(a.id)
    val users = partners.mapNotNull { db.accounts[it] }.map { u ->
        withLast(userJson(u, a).put("missed_calls", a.missedCalls[u.id] ?: 0), a, directKey(a.id, u.id), u.createdAt)
    }
    val self = directKey(a.id, a.id)
    val favourites = withLast(obj("id" to a.id, "name" to "Избранное", "username" to a.username, "avatar" to "", "favorite_owner" to a.id,
        "forward_category" to "", "is_contact" to false, "online" to false), a, self, a.createdAt)
    return users + favourites
}

fun pageOf(a: Account, key: String, list: List<Msg>, b: JSONObject): JSONObject {
    val limit = b.optInt("limit", 30).coerceIn(1, 200)
    val before = b.optString("before_id")
    val end = if (before.isBlank()) list.size else list.indexOfFirst { it.id == before }.takeIf { it >= 0 }
        ?: list.indexOfFirst { it.ts > (db.messages[before]?.ts ?: throw Fail(404, "Сообщение не найдено.")) }.let { if (it < 0) list.size else it }
    val start = maxOf(0, end - limit)
    if (b.optBoolean("mark_as_read") && before.isBlank() && b.optBoolean("client_visible", true)) markRead(a, key)
    return pageJson(a, key, list.subList(start, end), start > 0, b)
}

fun pageJson(a: Account, key: String, items: List<Msg>, more: Boolean, b: JSONObject) = obj(
    "messages" to arr(items.map { msgJson(it, a) }), "has_more" to more,
    "visible_ids" to arr(visible(a, key).map { it.id })
).apply { if (b.optBoolean("include_pinned", true)) put("pinned_messages", arr(visible(a, key).filter { it.pinnedAt > 0 }.sortedBy { it.pinnedAt }.map { msgJson(it, a) })) }

/** The page request names a chat by chat_with (user) or group_id. */
fun pageChat(a: Account, b: JSONObject): String = targetChat(a, b, "chat_with").also { if (!canSee(a, it)) throw Fail(404, "Чат не найден.") }

fun favouriteList(a: Account, category: String) = visible(a, directKey(a.id, a.id)).filter { category.isBlank() || it.category == category }

fun checkCategory(a: Account, id: String) = id.also { if (id.isNotBlank() && a.categories.none { c -> c.optString("id") == id }) throw Fail(404, "Категория не найдена.") }

/** The colour (0xRRGGBB) of an animated emoji's placeholder animation: a hue of the code's own. */
fun emojiColour(code: String) = java.awt.Color.HSBtoRGB((code.hashCode() * 0.618034).mod(1.0).toFloat(), 0.85f, 0.9f) and 0xFFFFFF

fun chatRoutes() {
    route("POST", "/heartbeat") { c ->
        val a = c.me; val b = c.body
        if (b.optBoolean("client_visible", true)) a.visibleAt = nowS()
        val open = if (b.has("chat_with") || b.has("group_id")) runCatching { pageChat(a, b) }.getOrNull() else null
        if (open != null && b.optBoolean("mark_as_read") && b.optBoolean("client_visible", true)) markRead(a, open)
        obj("users" to arr(chatList(a)), "groups" to arr(db.groups.values.filter { a.id in it.members }.map { groupJson(it, a) }),
            "me" to meJson(a), "server_time" to nowS(),
            "contact_requests" to arr(db.requests.filter { it.to == a.id || it.from == a.id }.mapNotNull { r ->
                val other = db.accounts[if (r.to == a.id) r.from else r.to] ?: return@mapNotNull null
                obj("request_id" to r.id, "direction" to if (r.to == a.id) "incoming" else "outgoing", "user" to userJson(other, a), "created_at" to r.createdAt)
            }))
    }
    route("POST", "/messages/page") { c ->
        val a = c.me; val key = pageChat(a, c.body)
        pageOf(a, key, visible(a, key), c.body)
    }
    route("POST", "/api/favorites/messages") { c ->
        val a = c.me; val key = directKey(a.id, a.id)
        pageOf(a, key, favouriteList(a, c.body.optString("category_id")), c.body)
    }
    route("POST", "/messages/{id}/context") { c ->
        val a = c.me; val m = message(a, c.p("id"))
        val list = if (m.chat == directKey(a.id, a.id)) favouriteList(a, "") else visible(a, m.chat)
        val limit = c.body.optInt("limit", 30).coerceIn(1, 200)
        val index = list.indexOf(m)
        val start = maxOf(0, minOf(index - limit / 2, list.size - limit))
        val end = minOf(list.size, start + limit)
        pageJson(a, m.chat, list.subList(start, end), start > 0, c.body).put("has_newer", end < list.size)
    }
    route("POST", "/send_message") { c ->
        val a = c.me; val b = c.body
        val key = targetChat(a, b)
        if (participants(key).any { db.accounts[it]?.role == "service" }) throw Fail(400, "На служебные сообщения нельзя ответить.")
        val clientId = b.optString("client_message_id")
        if (clientId.isNotBlank()) db.sentIds["${a.id}|$clientId"]?.let { db.messages[it] }?.let { return@route obj("message" to msgJson(it, a), "duplicate" to true) }
        val text = b.optString("text").trim()
        if (text.length > 10000) throw Fail(400, "Сообщение слишком длинное.")
        val files = attachedFiles(b.objs("files"))
        val extra = JSONObject()
        b.optString("custom_sticker_id").takeIf { it.isNotBlank() }?.let { id ->
            extra.put("custom_sticker", a.stickers.firstOrNull { it.optString("id") == id } ?: throw Fail(404, "Стикер не найден."))
        }
        b.optString("animated_emoji").takeIf { it.isNotBlank() }?.let { extra.put("animated_emoji", it) }
        b.optJSONObject("contact")?.let { card -> extra.put("contact", card) }
        b.optJSONObject("poll")?.let { extra.put("poll", newPoll(a, it)) }
        b.optJSONObject("openclaw")?.let { extra.put("openclaw", it) }
        if (text.isBlank() && files.length() == 0 && extra.length() == 0) throw Fail(400, "Сообщение пустое.")
        val category = if (key == directKey(a.id, a.id)) checkCategory(a, b.optString("favorite_category")) else ""
        val m = post(a, key, text, files, b.optString("reply_to").takeIf { it.isNotBlank() }, category, extra)
        if (clientId.isNotBlank()) db.sentIds["${a.id}|$clientId"] = m.id
        obj("message" to msgJson(m, a))
    }
    // The animation of an animated emoji (a Lottie document) for any well-formed code that has one:
    // a placeholder, one filled circle in the code's colour.
    route("GET", "/assets/animated-emoji/{code}.json", Auth.NONE) { c ->
        if (!c.p("code").matches(Regex("[0-9a-f_]{1,64}")) || c.p("code") in db.noAnimation) throw Fail(404, "Не найдено.")
        val rgba = emojiColour(c.p("code")).let { rgb -> arr(listOf(rgb shr 16, rgb shr 8, rgb).map { (it and 255) / 255.0 } + 1) }
        val circle = JSONObject("""{"ty":4,"nm":"circle","ip":0,"op":45,"st":0,"ks":{"p":{"a":0,"k":[128,128]}},"shapes":[
            {"ty":"el","p":{"a":0,"k":[0,0]},"s":{"a":0,"k":[200,200]}},{"ty":"fl","c":{"a":0,"k":$rgba},"o":{"a":0,"k":100}}]}""")
        obj("v" to "5.7.4", "fr" to 30, "ip" to 0, "op" to 45, "w" to 256, "h" to 256, "nm" to c.p("code"), "layers" to arr(listOf(circle)))
    }
    route("POST", "/messages/{id}/edit") { c ->
        val a = c.me; val m = message(a, c.p("id"))
        if (!canModify(a, m)) throw Fail(400, "Можно изменить только своё сообщение.")
        val text = c.body.optString("text").trim()
        if (text.isBlank() && m.files.length() == 0) throw Fail(400, "Сообщение пустое.")
        if (text.length > 10000) throw Fail(400, "Сообщение слишком длинное.")
        m.text = text; m.edited = true; m.extra.put("edited_at", nowS())
        pushChat(m.chat, "message_edited", "message_id" to m.id)
        obj("message" to msgJson(m, a))
    }
    route("DELETE", "/messages/{id}") { c ->
        val a = c.me; val m = message(a, c.p("id"))
        if (!canModify(a, m)) throw Fail(400, "Можно удалить только своё сообщение.")
        deleteMessage(m); ok()
    }
    route("POST", "/api/messages/batch/delete") { c ->
        val a = c.me
        val list = c.body.strs("message_ids").distinct().map { message(a, it) }
        if (list.isEmpty()) throw Fail(400, "Не выбраны сообщения.")
        if (list.any { !canModify(a, it) }) throw Fail(400, "Некоторые сообщения нельзя удалить.")
        list.forEach(::deleteMessage)
        ok("deleted" to list.size)
    }
    route("POST", "/messages/{id}/reactions") { c ->
        val a = c.me; val m = message(a, c.p("id"))
        val emoji = c.body.optString("emoji").trim()
        if (emoji.isBlank() || emoji.length > 16) throw Fail(400, "Выберите реакцию.")
        val who = m.reactions.getOrPut(emoji) { LinkedHashSet() }
        if (!who.remove(a.id)) who += a.id
        if (who.isEmpty()) m.reactions.remove(emoji)
        pushChat(m.chat, "reaction_updated", "message_id" to m.id)
        msgJson(m, a)
    }
    route("GET", "/messages/{id}/reaction-users") { c ->
        val a = c.me; val m = message(a, c.p("id"))
        val users = m.reactions.values.flatten().distinct().mapNotNull { db.accounts[it] }
        obj("users" to arr(users.map { u -> userJson(u, a).put("emojis", arr(m.reactions.filterValues { u.id in it }.keys)) }))
    }
    route("POST", "/messages/{id}/pin") { c ->
        val a = c.me; val m = message(a, c.p("id"))
        val pinned = c.body.optBoolean("pinned", true)
        m.pinnedAt = if (pinned) nowS() else 0.0
        pushChat(m.chat, "message_pinned", "message_id" to m.id, "pinned" to pinned)
        obj("pinned" to pinned, "message_id" to m.id)
    }
    route("POST", "/messages/{id}/forward") { c ->
        val a = c.me; val m = message(a, c.p("id"))
        val key = targetChat(a, c.body, "recipient_id", "recipient_group_id")
        val copy = forward(a, m, key, if (key == directKey(a.id, a.id)) checkCategory(a, c.body.optString("favorite_category")) else "")
        ok("message" to msgJson(copy, a))
    }
    route("POST", "/api/messages/batch/forward") { c ->
        val a = c.me; val b = c.body
        val op = b.optString("client_operation_id").takeIf { it.isNotBlank() }?.let { "forward|${a.id}|$it" }
        op?.let { db.ops[it] }?.let { return@route it }
        val list = b.strs("message_ids").distinct().map { message(a, it) }.sortedBy { it.ts }
        if (list.isEmpty()) throw Fail(400, "Не выбраны сообщения.")
        if (list.size > 100) throw Fail(400, "Можно переслать не больше 100 сообщений.")
        val key = targetChat(a, b, "recipient_id", "recipient_group_id")
        val category = if (key == directKey(a.id, a.id)) checkCategory(a, b.optString("favorite_category")) else ""
        val ids = list.map { forward(a, it, key, category).id }
        ok("forwarded" to ids.size, "message_ids" to arr(ids)).also { r -> op?.let { db.ops[it] = r } }
    }
    route("GET", "/api/favorites/categories") { c -> obj("categories" to arr(c.me.categories)) }
    route("POST", "/api/favorites/categories") { c ->
        val a = c.me; val b = c.body
        val name = b.optString("name").trim()
        if (name.isBlank() || name.length > 40) throw Fail(400, "Введите название категории до 40 символов.")
        val hue = b.optDouble("hue", 210.0).takeIf { it.isFinite() }?.mod(360.0) ?: 210.0
        val id = b.optString("id")
        if (id.isBlank()) {
            if (a.categories.size >= 30) throw Fail(400, "Слишком много категорий.")
            a.categories += obj("id" to nextId(), "name" to name, "hue" to hue)
        } else (a.categories.firstOrNull { it.optString("id") == id } ?: throw Fail(404, "Категория не найдена.")).put("name", name).put("hue", hue)
        obj("categories" to arr(a.categories))
    }
    route("POST", "/api/favorites/categories/reorder") { c ->
        val a = c.me; val order = c.body.strs("ids")
        a.categories.sortBy { order.indexOf(it.optString("id")).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        obj("categories" to arr(a.categories))
    }
    route("DELETE", "/api/favorites/categories/{id}") { c ->
        val a = c.me; val id = c.p("id")
        if (!a.categories.removeIf { it.optString("id") == id }) throw Fail(404, "Категория не найдена.")
        db.chats[directKey(a.id, a.id)]?.filter { it.category == id }?.forEach { it.category = "" }
        obj("categories" to arr(a.categories))
    }
    route("POST", "/api/favorites/move") { c ->
        val a = c.me; val self = directKey(a.id, a.id)
        val category = checkCategory(a, c.body.optString("category_id"))
        val list = c.body.strs("message_ids").distinct().map { message(a, it) }
        if (list.isEmpty()) throw Fail(400, "Не выбраны сообщения.")
        list.forEach { m -> if (m.chat == self) m.category = category else forward(a, m, self, category) }
        val name = a.categories.firstOrNull { it.optString("id") == category }?.optString("name")
        ok("moved" to list.size, "message" to if (name != null) "Перемещено в «$name»" else "Сохранено в Избранном")
    }
    route("POST", "/chat/mute") { c ->
        val a = c.me; val b = c.body
        val key = if (b.optString("group_id").isNotBlank()) "group:" + targetChat(a, b).removePrefix("g:") else "private:" + b.optString("peer_id")
        if (key == "private:" || (key.startsWith("private:") && db.accounts[key.removePrefix("private:")] == null)) throw Fail(404, "Чат не найден.")
        a.muted[key] = b.optBoolean("muted"); if (!b.optBoolean("muted")) a.muted.remove(key)
        ok("muted" to b.optBoolean("muted"))
    }
    route("POST", "/chat/clear") { c ->
        val a = c.me
        val key = targetChat(a, JSONObject(c.body.toString()).put("recipient_id", c.body.optString("peer_id")))
        participants(key).mapNotNull { db.accounts[it] }.forEach { it.cleared[key] = db.chats[key]?.lastOrNull()?.ts ?: nowS() }
        ok()
    }
}
