// Stand-in for the Eli server: registration with e-mail confirmation, sign-in with new-device codes and
// the session PIN, sessions and devices, account deletion, presence, push tokens and client incident reports.
package eli.stub

import org.json.JSONObject

const val SESSION_COOKIE = "eli_session"
const val PIN_COOKIE = "ham_pin_unlock"
private const val LINK = "https://chat.example"

fun cookie(name: String, value: String, expire: Boolean = false) =
    "$name=$value; Path=/; HttpOnly; Secure" + if (expire) "; Max-Age=0" else ""

fun pinLocked(c: Ctx): Boolean = c.me.pin != null && c.session!!.unlock.let { it == null || c.cookies[PIN_COOKIE] != it }

fun authorize(c: Ctx, auth: Auth) {
    val s = c.cookies[SESSION_COOKIE]?.let { db.sessions[it] }
    val a = s?.let { db.accounts[it.userId] }
    if (s != null && (a == null || a.banned)) db.sessions.remove(s.token)
    else if (s != null && a != null) { c.session = s; s.lastActive = nowS(); a.lastSeen = nowS() }
    if (auth == Auth.NONE) return
    val session = c.session ?: throw Fail(401, "Войдите в аккаунт снова.")
    if (auth == Auth.SESSION) return
    if (pinLocked(c)) throw Fail(403, "Введите PIN-код.")
    if (auth == Auth.USER) return
    if (!c.me.isAdmin) throw Fail(404, "Раздел недоступен.")
    if (auth == Auth.PANEL) {
        if (session.panelUntil < nowS()) throw Fail(423, "Введите PIN администратора.")
        session.panelUntil = nowS() + 1800
    }
}

fun closeSession(token: String, code: Int = 1008, reason: String = "session ended") {
    db.sessions.remove(token)
    db.sockets.values.flatten().filter { it.token == token }.forEach { it.ws.close(code, reason) }
}

/** Opens a session for the account on this device and answers like /auth/login. */
fun signIn(c: Ctx, a: Account): JSONObject {
    val b = c.body
    val s = Session(hex(32), a.id, c.deviceId, b.optString("device_name").ifBlank { "Устройство" }, b.optString("device_type", "mobile"), b.optString("device_app"))
    db.sessions[s.token] = s
    c.session = s
    c.setCookies += cookie(SESSION_COOKIE, s.token)
    if (c.deviceId.isNotBlank()) a.devices += c.deviceId
    a.lastSeen = nowS()
    return if (a.pin != null) obj("status" to "pin_required", "pin_required" to true)
    else obj("status" to "ok", "pin_required" to false, "user" to meJson(a))
}

private val emailRe = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val usernameRe = Regex("[A-Za-z0-9_.]{3,32}")
fun digits(phone: String) = phone.filter(Char::isDigit)

fun findAccount(identifier: String): Account? {
    val id = identifier.trim().removePrefix("@")
    return db.accounts.values.firstOrNull { it.role != "service" &&
        (it.email.equals(id, true) || it.username.equals(id, true) || (digits(id).length >= 10 && digits(it.phone) == digits(id))) }
}

fun checkProfile(a: Account?, name: String?, username: String?, email: String?, phone: String?) {
    if (name != null && name.isBlank()) throw Fail(400, "Введите имя.")
    if (name != null && name.length > 64) throw Fail(400, "Имя слишком длинное.")
    if (email != null && !emailRe.matches(email)) throw Fail(400, "Введите корректный email.")
    if (username != null && !usernameRe.matches(username)) throw Fail(400, "Имя пользователя: от 3 до 32 латинских букв, цифр, точек или подчёркиваний.")
    if (phone != null && phone.isNotBlank() && digits(phone).length !in 10..15) throw Fail(400, "Введите номер телефона полностью.")
    val others = db.accounts.values.filter { it !== a && it.confirmed }
    if (email != null && others.any { it.email.equals(email, true) }) throw Fail(409, "Этот email уже зарегистрирован.")
    if (username != null && others.any { it.username.equals(username, true) }) throw Fail(409, "Это имя пользователя уже занято.")
    if (phone != null && phone.isNotBlank() && others.any { digits(it.phone) == digits(phone) }) throw Fail(409, "Этот номер телефона уже используется.")
}

fun confirmAccount(a: Account, code: String): Boolean {
    val p = db.pending.values.firstOrNull { it.optString("user") == a.id && it.optString("code") == code && it.optDouble("expires") > nowS() } ?: return false
    a.confirmed = true
    p.put("confirmed", true)
    return true
}

fun authRoutes() {
    route("POST", "/auth/register", Auth.NONE) { c ->
        val b = c.body
        val name = b.optString("name").trim(); val email = b.optString("email").trim(); val username = b.optString("username").trim().removePrefix("@")
        val phone = b.optString("phone").trim(); val password = b.optString("password")
        checkProfile(null, name, username, email, phone)
        if (password.length < 8) throw Fail(400, "Пароль должен быть не короче 8 символов.")
        if (password != b.optString("password_confirm")) throw Fail(400, "Пароли не совпадают.")
        // An earlier unconfirmed sign-up with the same e-mail or username is replaced.
        db.accounts.values.filter { !it.confirmed && (it.email.equals(email, true) || it.username.equals(username, true)) }.forEach { old ->
            db.accounts.remove(old.id); db.pending.values.removeIf { it.optString("user") == old.id }
        }
        val a = newAccount(name, username, email, phone, password)
        val token = hex(24); val code = hex(16)
        db.pending[token] = obj("user" to a.id, "device_id" to c.deviceId, "code" to code, "expires" to nowS() + 86400)
        sendMail(email, "Подтвердите регистрацию в Eli", "Здравствуйте, $name! Чтобы завершить регистрацию, откройте ссылку:\n" +
            "$LINK/auth/confirm?email=${java.net.URLEncoder.encode(email, "UTF-8")}&code=$code\nСсылка действует сутки.", code)
        obj("status" to "pending", "registration_token" to token,
            "message" to "Мы отправили письмо на $email. Откройте ссылку в нём, чтобы завершить регистрацию.")
    }
    route("GET", "/auth/confirm", Auth.NONE) { c ->
        val a = db.accounts.values.firstOrNull { it.email.equals(c.q("email").orEmpty(), true) }
        if (a != null && confirmAccount(a, c.q("code").orEmpty())) textResponse("<p>Почта подтверждена. Вернитесь в приложение Eli.</p>", "text/html; charset=utf-8")
        else textResponse("<p>Ссылка устарела или неверна.</p>", "text/html; charset=utf-8", 400)
    }
    route("POST", "/auth/registration-status", Auth.NONE) { c ->
        val token = c.body.optString("registration_token")
        val p = db.pending[token]
        val a = p?.let { db.accounts[it.optString("user")] }
        if (p == null || a == null || p.optDouble("expires") < nowS()) {
            db.pending.remove(token); throw Fail(410, "Срок подтверждения истёк. Зарегистрируйтесь снова.")
        }
        if (!a.confirmed) return@route obj("status" to "pending", "message" to "Ждём подтверждения почты.")
        db.pending.remove(token)
        p.optString("device_id").takeIf { it.isNotBlank() }?.let { a.devices += it }
        signIn(c, a)
    }
    route("POST", "/auth/login", Auth.NONE) { c ->
        val identifier = c.body.optString("identifier").trim().lowercase()
        val recent = db.failures.getOrPut(identifier) { mutableListOf() }.apply { removeIf { it < nowS() - 600 } }
        if (recent.size >= 5) throw Fail(429, "Слишком много попыток. Подождите несколько минут.")
        val a = findAccount(identifier)
        if (a == null || !checkPassword(a, c.body.optString("password"))) { recent += nowS(); throw Fail(400, "Неверный логин или пароль.") }
        if (!a.confirmed) throw Fail(400, "Подтвердите email: откройте ссылку из письма.")
        if (a.banned) throw Fail(400, "Аккаунт заблокирован.")
        if (c.deviceId.isNotBlank() && c.deviceId in a.devices) return@route signIn(c, a)
        val id = hex(16); val code = code6()
        db.verifications[id] = obj("user" to a.id, "device_id" to c.deviceId, "code" to code, "expires" to nowS() + 600, "attempts" to 0)
        sendMail(a.email, "Код входа в Eli", "Кто-то входит в ваш аккаунт с нового устройства (${c.body.optString("device_name")}).\nКод подтверждения: $code", code)
        obj("status" to "device_verification_required", "verification_id" to id, "message" to "Мы отправили код подтверждения на ${a.email}.")
    }
    route("POST", "/auth/device/verify", Auth.NONE) { c ->
        val id = c.body.optString("verification_id")
        val v = db.verifications[id]?.takeIf { it.optDouble("expires") > nowS() } ?: run { db.verifications.remove(id); throw Fail(400, "Код устарел. Войдите снова.") }
        if (v.optString("code") != c.body.optString("code").trim()) {
            v.put("attempts", v.optInt("attempts") + 1)
            if (v.optInt("attempts") >= 5) db.verifications.remove(id)
            throw Fail(400, "Неверный код подтверждения.")
        }
        db.verifications.remove(id)
        val a = db.accounts[v.optString("user")] ?: throw Fail(400, "Код устарел. Войдите снова.")
        a.devices += v.optString("device_id")
        signIn(c, a)
    }
    route("POST", "/auth/pin/verify", Auth.SESSION) { c ->
        val a = c.me; val s = c.session!!
        if (a.pin != null && c.body.optString("pin") != a.pin) throw Fail(400, "Неверный PIN-код.")
        s.unlock = hex(16)
        c.setCookies += cookie(PIN_COOKIE, s.unlock!!)
        obj("status" to "ok", "pin_required" to false, "user" to meJson(a))
    }
    route("GET", "/auth/me", Auth.SESSION) { c ->
        if (pinLocked(c)) obj("pin_required" to true) else obj("pin_required" to false, "user" to meJson(c.me))
    }
    route("POST", "/auth/logout", Auth.NONE) { c ->
        c.session?.let { closeSession(it.token, 1000, "logout") }
        c.setCookies += cookie(SESSION_COOKIE, "", true); c.setCookies += cookie(PIN_COOKIE, "", true)
        ok()
    }
    route("POST", "/auth/password-request", Auth.NONE) { c ->
        val email = c.body.optString("email").trim()
        db.accounts.values.firstOrNull { it.confirmed && it.email.equals(email, true) }?.let { a ->
            val code = hex(16)
            db.verifications["reset:$code"] = obj("user" to a.id, "expires" to nowS() + 3600)
            sendMail(a.email, "Сброс пароля Eli", "Чтобы задать новый пароль, откройте ссылку:\n$LINK/auth/password-reset?email=$email&code=$code", code)
        }
        obj("message" to "Если адрес зарегистрирован, мы отправили на него ссылку для сброса пароля.")
    }
    // The page behind the reset link posts here.
    route("POST", "/auth/password-reset", Auth.NONE) { c ->
        val v = db.verifications.remove("reset:" + c.body.optString("code"))?.takeIf { it.optDouble("expires") > nowS() } ?: throw Fail(400, "Ссылка устарела.")
        val a = db.accounts[v.optString("user")] ?: throw Fail(400, "Ссылка устарела.")
        if (c.body.optString("password").length < 8) throw Fail(400, "Пароль должен быть не короче 8 символов.")
        a.passwordHash = hashPassword(c.body.optString("password"))
        db.sessions.values.filter { it.userId == a.id }.map { it.token }.forEach { closeSession(it) }
        obj("message" to "Пароль изменён. Войдите с новым паролем.")
    }
    route("DELETE", "/account") { c ->
        if (!c.body.optBoolean("confirm")) throw Fail(400, "Подтвердите удаление аккаунта.")
        deleteAccount(c.me); ok()
    }
    route("POST", "/presence") { c ->
        c.me.visibleAt = if (c.body.optBoolean("client_visible", true)) nowS() else 0.0; ok()
    }
    route("POST", "/api/register_push_token") { c ->
        val token = c.body.optString("token").ifBlank { throw Fail(400, "Нет токена уведомлений.") }
        c.session!!.pushToken = token
        ok("fcm_ready" to StubServer.fcmReady)
    }
    route("DELETE", "/api/register_push_token", Auth.SESSION) { c -> c.session!!.pushToken = null; ok() }
    route("POST", "/api/client/errors", Auth.NONE) { c ->
        val b = c.body
        if (db.incidents.none { it.optString("id") == b.optString("id") && b.optString("id").isNotBlank() }) {
            db.incidents += JSONObject(b.toString()).put("time", nowS()).put("user_id", c.session?.userId.orEmpty())
                .put("occurred_at", b.optDouble("occurred_at", 0.0).let { if (it > 1e11) it / 1000 else it })
                .put("endpoint", b.optString("operation").ifBlank { b.optString("route") }).put("status_code", b.optInt("status"))
                .put("description", b.optString("exception")).put("request_id", b.optString("id"))
            while (db.incidents.size > 1000) db.incidents.removeAt(0)
        }
        ok()
    }
    route("GET", "/auth/devices") { c ->
        val current = c.session!!.token
        obj("devices" to arr(db.sessions.values.filter { it.userId == c.me.id }.sortedByDescending { it.token == current }.map {
            obj("id" to it.publicId, "name" to it.deviceName, "type" to it.deviceType, "app" to it.app, "current" to (it.token == current),
                "last_active" to it.lastActive, "created_at" to it.createdAt)
        }))
    }
    route("POST", "/auth/devices/{id}/revoke") { c ->
        val s = db.sessions.values.firstOrNull { it.userId == c.me.id && it.publicId == c.p("id") } ?: throw Fail(404, "Сеанс не найден.")
        closeSession(s.token); ok()
    }
    route("POST", "/auth/devices/revoke-others") { c ->
        db.sessions.values.filter { it.userId == c.me.id && it.token != c.session!!.token }.map { it.token }.forEach { closeSession(it) }; ok()
    }
    // Passkeys: SecurityRoutes.kt.
    route("GET", "/api/security/status") { obj("storage_encrypted" to false, "transport_encrypted" to true) }
    route("POST", "/auth/qr/approve") { c ->
        val token = c.body.optString("token")
        if (db.loginQr[token] != "") throw Fail(404, "Код входа устарел. Обновите QR-код на другом устройстве.")
        db.loginQr[token] = c.me.id
        ok("message" to "Вход на другом устройстве подтверждён.")
    }
}

fun deleteAccount(a: Account) {
    db.sessions.values.filter { it.userId == a.id }.map { it.token }.forEach { closeSession(it, 1000, "account deleted") }
    db.accounts.remove(a.id)
    db.accounts.values.forEach { it.contacts.remove(a.id) }
    db.requests.removeIf { it.from == a.id || it.to == a.id }
    db.jobs.removeIf { it.optString("_owner") == a.id }
    db.groups.values.toList().filter { a.id in it.members }.forEach { leaveGroup(it, a.id) }
    a.contacts.keys.forEach { push(it, obj("type" to "contact_updated", "user_id" to a.id)) }
}
