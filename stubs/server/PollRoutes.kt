// Polls: a poll is created with /send_message {poll: {question, options: [{text}], multiple,
// anonymous, image}} (newPoll) and kept in the message; each viewer gets it with the vote counts,
// "total" voters and the options they chose ("voted") (pollJson). Vote, close and reveal the
// voters of a non-anonymous poll.
package eli.stub

import org.json.JSONObject

/** Checks a new poll and gives the form kept in the message: option ids, creator, no votes. */
fun newPoll(a: Account, b: JSONObject): JSONObject {
    val question = b.optString("question").trim()
    if (question.isBlank() || question.length > 300) throw Fail(400, "Введите вопрос до 300 символов.")
    val options = b.objs("options").map { it.optString("text").trim() }
    if (options.size !in 2..10 || options.any { it.isBlank() || it.length > 100 }) throw Fail(400, "Добавьте от 2 до 10 вариантов до 100 символов.")
    val image = b.optJSONObject("image")
    if (image != null && db.uploads[image.optString("url").substringAfter("/uploads/", "")] == null) throw Fail(400, "Загрузите изображение снова.")
    return obj("question" to question, "options" to arr(options.mapIndexed { i, text -> obj("id" to "${i + 1}", "text" to text) }),
        "multiple" to b.optBoolean("multiple"), "anonymous" to b.optBoolean("anonymous", true), "image" to image,
        "created_by" to a.id, "closed" to false, "votes" to JSONObject())
}

/** The poll as one viewer sees it: votes per option, the number of voters and their own choice; who voted stays on the server. */
fun pollJson(p: JSONObject, viewer: Account): JSONObject {
    val votes = p.optJSONObject("votes") ?: JSONObject()
    val chosen = votes.keys().asSequence().flatMap { votes.strs(it) }.groupingBy { it }.eachCount()
    return JSONObject(p.toString()).apply {
        remove("votes")
        put("options", arr(p.objs("options").map { JSONObject(it.toString()).put("votes", chosen[it.optString("id")] ?: 0) }))
        put("total", votes.length()).put("voted", votes.optJSONArray(viewer.id) ?: arr(emptyList()))
    }
}

fun pollRoutes() {
    fun poll(c: Ctx): Pair<Msg, JSONObject> {
        val m = message(c.me, c.p("id"))
        return m to (m.extra.optJSONObject("poll") ?: throw Fail(404, "Опрос не найден."))
    }
    fun changed(c: Ctx, m: Msg): JSONObject { pushChat(m.chat, "poll_updated", "message_id" to m.id); return obj("message" to msgJson(m, c.me)) }
    route("POST", "/messages/{id}/poll/vote") { c ->
        val (m, p) = poll(c)
        if (p.optBoolean("closed")) throw Fail(400, "Опрос завершён.")
        val ids = if (p.optBoolean("multiple")) c.body.strs("option_ids").distinct() else listOf(c.body.optString("option_id"))
        if (!p.optBoolean("multiple") && ids.single().isBlank()) throw Fail(400, "Выберите вариант.")
        if (ids.any { id -> p.objs("options").none { it.optString("id") == id } }) throw Fail(400, "Такого варианта нет.")
        val votes = p.getJSONObject("votes")
        if (ids.isEmpty()) votes.remove(c.me.id) else votes.put(c.me.id, arr(ids))
        changed(c, m)
    }
    route("POST", "/messages/{id}/poll/close") { c ->
        val (m, p) = poll(c)
        if (p.optString("created_by") != c.me.id && !c.me.isAdmin) throw Fail(400, "Завершить опрос может только его автор.")
        p.put("closed", true)
        changed(c, m)
    }
    route("POST", "/messages/{id}/poll/share") { c ->
        val (_, p) = poll(c)
        if (p.optBoolean("anonymous", true)) throw Fail(400, "Опрос анонимный.")
        val votes = p.getJSONObject("votes")
        obj("users" to arr(votes.keys().asSequence().mapNotNull { id -> db.accounts[id]?.let { userJson(it, c.me).put("option_ids", votes.getJSONArray(id)) } }.toList()))
    }
}
