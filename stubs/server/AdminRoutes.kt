// Stand-in for the Eli server: the admin panel API (/api/admin/*): panel PIN session, overview and
// metrics, users, client incidents, self-tests, live log, service restarts, service broadcasts,
// backups and server updates.
package eli.stub

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Holds the admin panel's state in db.admin and serves the /api/admin routes over it. Backups and
 * server updates do not finish at once: the backup, apply and rollback routes queue a job in
 * backups or operation, and each adminTick call moves it on. A running backup gains 34 progress
 * points per tick, so it is written on the third tick (34, 68, then 102); the archive goes to a
 * file in the chosen folder, or into archives for the download route. An operation advances one
 * phase per tick along queued, checking, backing_up, restarting, success, or along rolling_back,
 * rolled_back. Reaching restarting resets elichat-service's start time and closes every open
 * websocket. Reaching success moves current into previous, so history then offers a rollback
 * confirmed by "ОТКАТ " plus that release, and apply or rollback answer 409 while a phase short of
 * the last is under way.
 */
class AdminState {
    val started = mutableMapOf("elichat" to nowS(), "elichat-service" to nowS(), "frpc" to nowS())
    val backups = LinkedHashMap<String, JSONObject>()
    val archives = mutableMapOf<String, ByteArray>()
    val packages = mutableMapOf<String, JSONObject>()
    var current = "initial"; var previous: String? = null
    var operation = obj("phase" to "", "job_id" to "", "release_id" to "", "message" to "")
    val history = mutableListOf<JSONObject>()
    val pinCodes = mutableMapOf<String, Pair<String, Double>>()   // user -> (code, sent at)
}

private val phases = listOf("queued", "checking", "backing_up", "restarting", "success")
private val rollbackPhases = listOf("rolling_back", "rolled_back")

fun appUptime() = nowS() - maxOf(db.admin.started["elichat"]!!, db.admin.started["elichat-service"]!!)

fun restartService(target: String) {
    db.admin.started[target] = nowS()
    if (target != "frpc") db.sockets.values.flatten().forEach { it.ws.close(1012, "service restart") }
}

fun checkPanelPin(a: Account, pin: String) { if (a.adminPin == null || pin != a.adminPin) throw Fail(400, "Неверный PIN администратора.") }

fun adminUser(u: Account) = userJson(u, null).put("email", u.email).put("phone", u.phone).put("role", u.role).put("banned", u.banned)
    .put("ban_reason", u.banReason).put("confirmed", u.confirmed).put("created_at", u.createdAt).put("last_seen", u.lastSeen)
    .put("devices", db.sessions.values.count { it.userId == u.id }).put("level", if (u.isAdmin) "admin" else "user")

fun backupArchive(includeUploads: Boolean): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        val data = obj("created_at" to nowS(),
            "users" to arr(db.accounts.values.map { adminUser(it).put("password_hash", it.passwordHash).put("contacts", JSONObject(it.contacts)) }),
            "groups" to arr(db.groups.values.map { obj("id" to it.id, "name" to it.name, "creator_id" to it.creatorId, "members" to arr(it.members), "avatar" to it.avatar) }),
            "messages" to arr(db.messages.values.map { obj("id" to it.id, "chat" to it.chat, "sender_id" to it.senderId, "text" to it.text, "timestamp" to it.ts, "deleted" to it.deleted, "files" to it.files) }))
        zip.putNextEntry(ZipEntry("data.json")); zip.write(data.toString(2).toByteArray()); zip.closeEntry()
        if (includeUploads) db.uploads.values.forEach { zip.putNextEntry(ZipEntry("uploads/${it.key}")); zip.write(it.bytes); zip.closeEntry() }
    }
}.toByteArray()

fun adminTick() {
    val s = db.admin
    for (job in s.backups.values.filter { it.optString("status") == "running" }) {
        val progress = job.optInt("progress") + 34
        if (progress < 100) { job.put("progress", progress); continue }
        runCatching {
            val zip = backupArchive(job.optBoolean("include_uploads"))
            if (job.optString("destination") == "server") File(job.optString("path")).writeBytes(zip) else s.archives[job.optString("job_id")] = zip
            job.put("status", "ready").put("progress", 100).put("size", zip.size)
        }.onFailure { job.put("status", "failed").put("message", "Не удалось записать копию в папку.") }
    }
    val op = s.operation; val phase = op.optString("phase")
    val chain = if (phase in rollbackPhases) rollbackPhases else phases
    if (phase in chain && phase != chain.last()) {
        val next = chain[chain.indexOf(phase) + 1]
        op.put("phase", next).put("message", mapOf("checking" to "Проверяем пакет", "backing_up" to "Сохраняем резервную копию", "restarting" to "Перезапускаем сервер",
            "success" to "Обновление установлено", "rolled_back" to "Откат выполнен")[next])
        if (next == "restarting") restartService("elichat-service")
        if (next == "success") { s.previous = s.current; s.current = op.optString("release_id") }
        if (next == "rolled_back") { s.current = op.optString("release_id"); s.previous = null }
        if (next == chain.last()) s.history.add(0, obj("release_id" to op.optString("release_id"), "phase" to next, "job_id" to op.optString("job_id"), "at" to nowS()))
    }
}

fun adminRoutes() {
    val base = "/api/admin"
    route("GET", "$base/access/status", Auth.ADMIN) { c -> obj("session_active" to (c.session!!.panelUntil > nowS()), "pin_configured" to (c.me.adminPin != null)) }
    route("POST", "$base/access/setup-pin", Auth.ADMIN) { c ->
        if (c.me.adminPin != null) throw Fail(409, "PIN администратора уже задан.")
        val pin = c.body.optString("pin"); if (!Regex("\\d{4,6}").matches(pin)) throw Fail(400, "PIN — от 4 до 6 цифр.")
        c.me.adminPin = pin; c.session!!.panelUntil = nowS() + 1800; ok()
    }
    route("POST", "$base/access/unlock", Auth.ADMIN) { c -> checkPanelPin(c.me, c.body.optString("pin")); c.session!!.panelUntil = nowS() + 1800; ok() }
    route("POST", "$base/access/logout", Auth.ADMIN) { c -> c.session!!.panelUntil = 0.0; ok() }
    route("POST", "$base/access/change-pin/request", Auth.ADMIN) { c ->
        val a = c.me; val last = db.admin.pinCodes[a.id]
        if (last != null && nowS() - last.second < 60) return@route obj("retry_after" to (60 - (nowS() - last.second)).toInt(), "message" to "Код уже отправлен.")
        val code = code6(); db.admin.pinCodes[a.id] = code to nowS()
        sendMail(a.email, "Смена PIN администратора Eli", "Код для смены PIN администратора: $code", code)
        obj("retry_after" to 60, "message" to "Код отправлен на основной email.")
    }
    route("POST", "$base/access/change-pin/complete", Auth.ADMIN) { c ->
        val a = c.me; val pin = c.body.optString("pin")
        if (db.admin.pinCodes[a.id]?.first != c.body.optString("code")) throw Fail(400, "Неверный код из письма.")
        if (!Regex("\\d{4,6}").matches(pin)) throw Fail(400, "PIN — от 4 до 6 цифр.")
        db.admin.pinCodes.remove(a.id); a.adminPin = pin; c.session!!.panelUntil = nowS() + 1800; ok()
    }
    route("GET", "$base/overview", Auth.PANEL) {
        val users = db.accounts.values.filter { it.confirmed && it.role != "service" }
        obj("stats" to obj("users" to users.size, "active_day" to users.count { nowS() - it.lastSeen < 86400 }, "active_week" to users.count { nowS() - it.lastSeen < 604800 },
            "messages" to db.messages.values.count { !it.deleted }, "groups" to db.groups.size, "devices" to db.sessions.size,
            "websockets" to db.sockets.values.sumOf { it.size }, "push_users" to db.sessions.values.filter { it.pushToken != null }.map { it.userId }.distinct().size),
            "server" to obj("disk_free" to File(".").absoluteFile.usableSpace))
    }
    route("GET", "$base/server", Auth.PANEL) {
        val rt = Runtime.getRuntime()
        val os = java.lang.management.ManagementFactory.getOperatingSystemMXBean()
        obj("metrics" to obj("app_uptime_seconds" to appUptime(), "cpu_percent" to maxOf(0.0, os.systemLoadAverage) * 100 / os.availableProcessors,
            "ram_used" to rt.totalMemory() - rt.freeMemory(), "ram_available" to rt.maxMemory() - rt.totalMemory() + rt.freeMemory(),
            "disk_free" to File(".").absoluteFile.usableSpace, "uploads_size" to db.uploads.values.sumOf { it.bytes.size.toLong() },
            "process_rss" to rt.totalMemory(), "active_calls" to db.calls.size + db.groupCalls.size, "fcm_ready" to StubServer.fcmReady, "webpush_ready" to false),
            "services" to JSONObject().apply { db.admin.started.forEach { (k, v) -> put(k, obj("uptime_seconds" to nowS() - v)) } })
    }
    route("GET", "$base/users", Auth.PANEL) { c ->
        val q = c.q("q").orEmpty().trim().lowercase()
        obj("users" to arr(db.accounts.values.filter { it.role != "service" && (q.isBlank() || listOf(it.name, it.username, it.email, it.phone).any { f -> f.lowercase().contains(q) }) }.take(100).map(::adminUser)))
    }
    fun target(c: Ctx) = db.accounts[c.p("id")]?.takeIf { it.role != "service" } ?: throw Fail(404, "Пользователь не найден.")
    route("GET", "$base/users/{id}", Auth.PANEL) { c -> obj("user" to adminUser(target(c))) }
    route("POST", "$base/users/{id}/ban", Auth.PANEL) { c ->
        val u = target(c); val reason = c.body.optString("reason").trim()
        if (reason.length < 3) throw Fail(400, "Укажите причину блокировки.")
        if (u.id == c.me.id) throw Fail(400, "Нельзя заблокировать себя.")
        u.banned = true; u.banReason = reason
        db.sessions.values.filter { it.userId == u.id }.map { it.token }.forEach { closeSession(it) }
        ok()
    }
    route("POST", "$base/users/{id}/unban", Auth.PANEL) { c -> target(c).apply { banned = false; banReason = "" }; ok() }
    route("POST", "$base/users/{id}/role", Auth.PANEL) { c ->
        val u = target(c); checkPanelPin(c.me, c.body.optString("pin"))
        val role = c.body.optString("role").takeIf { it == "admin" || it == "user" } ?: throw Fail(400, "Неизвестная роль.")
        if (role == "user" && db.accounts.values.count { it.isAdmin } == 1 && u.isAdmin) throw Fail(400, "Должен остаться хотя бы один администратор.")
        u.role = role; ok()
    }
    route("DELETE", "$base/users/{id}", Auth.PANEL) { c ->
        val u = target(c); checkPanelPin(c.me, c.body.optString("pin"))
        if (u.id == c.me.id) throw Fail(400, "Нельзя удалить свой аккаунт отсюда.")
        deleteAccount(u); ok()
    }
    route("GET", "$base/errors", Auth.PANEL) { c -> obj("errors" to arr(db.incidents.asReversed().take(c.q("limit")?.toIntOrNull() ?: 200))) }
    route("POST", "$base/errors/clear", Auth.PANEL) { db.incidents.clear(); ok() }
    route("POST", "$base/tests/run", Auth.PANEL) { c -> obj("result" to runTest(c.body.optString("test"))) }
    route("GET", "$base/tests/network", Auth.PANEL) { c ->
        val n = (c.q("bytes")?.toIntOrNull() ?: (1 shl 20)).coerceIn(1, 64 shl 20)
        bytesResponse(ByteArray(n).also(random::nextBytes), "application/octet-stream", "Cache-Control" to "no-store")
    }
    route("GET", "$base/ops/logs/{service}", Auth.PANEL) {
        textResponse(db.logs.joinToString("") { "data: $it\n\n" }, "text/event-stream; charset=utf-8").setHeader("Cache-Control", "no-cache")
    }
    route("POST", "$base/ops/restart/{target}", Auth.PANEL) { c ->
        val t = c.p("target").takeIf { it in db.admin.started } ?: throw Fail(404, "Неизвестная служба.")
        restartService(t); ok("message" to "Перезапуск запущен")
    }
    route("GET", "$base/service-messages", Auth.PANEL) { obj("recipients" to db.accounts.values.count { it.confirmed && !it.banned && it.role != "service" }) }
    route("POST", "$base/service-messages", Auth.PANEL) { c ->
        val text = c.body.optString("text").trim()
        if (text.isBlank() || text.length > 10000) throw Fail(400, "Введите текст до 10000 символов.")
        val op = "service|" + c.body.optString("request_id").ifBlank { c.body.optString("client_message_id") }.ifBlank { hex(8) }
        db.ops[op]?.let { return@route it }
        val eli = serviceAccount()
        val to = db.accounts.values.filter { it.confirmed && !it.banned && it.role != "service" }
        to.forEach { post(eli, directKey(eli.id, it.id), text) }
        obj("sent" to to.size, "total" to to.size).also { db.ops[op] = it }
    }
    // ---- backups ----
    route("POST", "$base/backups/storage", Auth.PANEL) { c ->
        val dir = File(c.body.optString("directory").trim())
        if (!dir.isAbsolute || !dir.isDirectory || !dir.canWrite()) throw Fail(400, "Папка недоступна для записи.")
        obj("directory" to dir.path, "device" to deviceOf(dir))
    }
    route("POST", "$base/backups", Auth.PANEL) { c ->
        val b = c.body; val destination = b.optString("destination")
        if (destination != "server" && destination != "download") throw Fail(400, "Выберите, куда сохранить копию.")
        if (db.admin.backups.values.any { it.optString("status") == "running" }) throw Fail(409, "Резервная копия уже создаётся.")
        val id = hex(16); val name = "Eli-backup-${iso(nowS()).take(10)}-${id.take(6)}.zip"
        val job = obj("job_id" to id, "destination" to destination, "include_uploads" to b.optBoolean("include_uploads"), "status" to "running",
            "progress" to 0, "filename" to name, "created_at" to nowS())
        if (destination == "server") {
            val dir = File(b.optString("directory").trim())
            if (!dir.isAbsolute || !dir.isDirectory || !dir.canWrite()) throw Fail(400, "Папка недоступна для записи.")
            if (b.has("expected_device") && b.optLong("expected_device") != deviceOf(dir)) throw Fail(409, "Носитель изменился. Выберите папку снова.")
            job.put("directory", dir.path).put("path", File(dir, name).path)
        }
        db.admin.backups[id] = job
        obj("job_id" to id, "job" to job)
    }
    route("GET", "$base/backups", Auth.PANEL) { obj("jobs" to arr(db.admin.backups.values.reversed())) }
    fun backup(c: Ctx) = db.admin.backups[c.p("id")] ?: throw Fail(404, "Копия не найдена.")
    route("GET", "$base/backups/{id}", Auth.PANEL) { c -> backup(c) }
    route("POST", "$base/backups/{id}/cancel", Auth.PANEL) { c ->
        backup(c).apply { if (optString("status") == "running") put("status", "cancelled") }; ok()
    }
    route("GET", "$base/backups/{id}/download", Auth.PANEL) { c ->
        val job = backup(c); val zip = db.admin.archives[job.optString("job_id")] ?: throw Fail(409, "Копия ещё не готова.")
        bytesResponse(zip, "application/zip", "Content-Disposition" to "attachment; filename=\"${job.optString("filename")}\"")
    }
    // ---- server updates ----
    route("GET", "$base/server-updates", Auth.PANEL) {
        val s = db.admin; val phase = s.operation.optString("phase")
        obj("ready" to true, "blocked" to (phase in phases.dropLast(1) || phase == "rolling_back"), "current" to obj("release_id" to s.current),
            "release_id" to s.current, "operation" to JSONObject(s.operation.toString()), "message" to s.operation.optString("message"))
    }
    route("POST", "$base/server-updates/upload", Auth.PANEL) { c ->
        val data = c.bytes
        if (data.isEmpty() || data.size > 100 shl 20) throw Fail(400, "Пакет должен быть ZIP-архивом до 100 МБ.")
        var files = 0; var manifest: JSONObject? = null
        runCatching {
            ZipInputStream(data.inputStream()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { e ->
                    if (!e.isDirectory) files++
                    if (e.name.substringAfterLast('/') == "release.json") manifest = JSONObject(String(zip.readBytes()))
                }
            }
        }.onFailure { throw Fail(400, "Архив повреждён.") }
        if (files == 0) throw Fail(400, "Архив пустой или повреждён.")
        val sha = sha256(data); val token = hex(16)
        val info = obj("upload" to token, "release_id" to (manifest?.optString("release_id")?.ifBlank { null } ?: "r-${sha.take(12)}"),
            "sha256" to sha, "size" to data.size, "file_count" to files, "notes" to manifest?.optString("notes").orEmpty())
        db.admin.packages[token] = info
        info
    }
    route("POST", "$base/server-updates/apply", Auth.PANEL) { c ->
        val s = db.admin
        val pkg = s.packages.remove(c.body.optString("upload")) ?: throw Fail(404, "Пакет не найден. Загрузите его снова.")
        if (s.operation.optString("phase") in phases.dropLast(1) + "rolling_back") throw Fail(409, "Обновление уже выполняется.")
        val job = hex(16)
        s.operation = obj("phase" to "queued", "job_id" to job, "release_id" to pkg.optString("release_id"), "message" to "В очереди")
        obj("job_id" to job, "phase" to "queued")
    }
    route("GET", "$base/server-updates/history", Auth.PANEL) {
        val s = db.admin
        obj("items" to arr(s.history), "rollback_supported" to (s.previous != null),
            "rollback" to s.previous?.let { obj("restore" to it, "confirmation" to "ОТКАТ $it") })
    }
    route("POST", "$base/server-updates/rollback", Auth.PANEL) { c ->
        val s = db.admin; val prev = s.previous ?: throw Fail(400, "Откатывать некуда.")
        if (c.body.optString("confirmation") != "ОТКАТ $prev") throw Fail(400, "Введите подтверждение точно как показано.")
        if (s.operation.optString("phase") in phases.dropLast(1) + "rolling_back") throw Fail(409, "Обновление уже выполняется.")
        s.operation = obj("phase" to "rolling_back", "job_id" to hex(16), "release_id" to prev, "message" to "Выполняем откат")
        obj("job_id" to s.operation.optString("job_id"), "phase" to "rolling_back")
    }
}

fun deviceOf(dir: File): Long = runCatching { (Files.getAttribute(dir.toPath(), "unix:dev") as Number).toLong() }.getOrDefault(0L)

fun runTest(test: String): JSONObject {
    val started = System.nanoTime()
    fun seconds() = (System.nanoTime() - started) / 1e9
    return when (test) {
        "system" -> obj("status" to "ok", "cpu_count" to Runtime.getRuntime().availableProcessors(), "ram_total" to Runtime.getRuntime().maxMemory(),
            "disk_free" to File(".").absoluteFile.usableSpace, "version" to "Java " + System.getProperty("java.version"))
        "disk" -> {
            val f = File.createTempFile("eli-disk", ".bin"); val block = ByteArray(16 shl 20).also(random::nextBytes)
            try {
                f.writeBytes(block); val w = seconds(); f.readBytes(); val r = seconds() - w
                obj("status" to "ok", "size" to block.size, "write_mb_per_sec" to 16 / w, "read_mb_per_sec" to 16 / maxOf(r, 1e-6))
            } finally { f.delete() }
        }
        "cpu" -> {
            val md = java.security.MessageDigest.getInstance("SHA-256"); val block = ByteArray(4096); var n = 0
            while (seconds() < 0.3) { md.update(block); md.digest(); n++ }
            obj("status" to "ok", "sha256_per_sec" to n / seconds(), "seconds" to seconds())
        }
        "ffmpeg", "video" -> runCatching {
            val p = ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
            val line = p.inputStream.bufferedReader().readLine().orEmpty(); p.waitFor()
            obj("status" to "ok", "version" to line)
        }.getOrElse { obj("status" to "error", "message" to "ffmpeg не установлен на сервере") }
        "http" -> runCatching {
            java.net.Socket().use { it.connect(java.net.InetSocketAddress(System.getProperty("eli.stub.address", "127.0.0.1"), StubServer.port), 2000) }
            obj("status" to "ok", "latency_ms" to seconds() * 1000)
        }.getOrElse { obj("status" to "error", "message" to "Сервер не отвечает") }
        else -> throw Fail(400, "Неизвестная проверка.")
    }
}
