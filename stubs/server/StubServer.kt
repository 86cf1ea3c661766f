// Stand-in for the Eli server (chat.example, messenger.example, service.example, app-updates.example).
// Core: HTTPS listener on 127.0.0.1:443 (MockWebServer with a routing Dispatcher), request context,
// routing table, start/stop/reset, test hooks and main().
package eli.stub

import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** An error answer: JSON {message} with this status. Messages are Russian, as the app shows them. */
class Fail(val status: Int, message: String) : Exception(message)

/** Who may call a route. */
enum class Auth { NONE, SESSION, USER, ADMIN, PANEL }

class Route(val host: String, val method: String, val regex: Regex, val names: List<String>, val auth: Auth, val handler: (Ctx) -> Any?)

/** One request as the handlers see it. */
class Ctx(val req: RecordedRequest, val params: Map<String, String>) {
    val method: String = req.method ?: "GET"
    val url = ("https://x" + (req.path ?: "/")).toHttpUrl()
    val path: String = url.encodedPath
    val bytes: ByteArray by lazy { req.body.clone().readByteArray() }
    val body: JSONObject by lazy { runCatching { JSONObject(String(bytes)) }.getOrElse { JSONObject() } }
    val cookies: Map<String, String> = req.headers.values("Cookie").flatMap { it.split(';') }
        .mapNotNull { p -> p.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
    val setCookies = mutableListOf<String>()
    var session: Session? = null
    val me: Account get() = session?.let { db.accounts[it.userId] } ?: throw Fail(401, "Войдите в аккаунт снова.")
    fun header(name: String): String? = req.getHeader(name)
    fun q(name: String): String? = url.queryParameter(name)
    fun p(name: String): String = params.getValue(name)
    val deviceId: String get() = header("X-Eli-Device-Id")?.takeIf { it.isNotBlank() } ?: body.optString("device_id")
    val fileName: String get() = header("X-Filename")?.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }?.takeIf { it.isNotBlank() } ?: "file"
}

fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
fun JSONObject.objs(key: String): List<JSONObject> = optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
fun JSONObject.strs(key: String): List<String> = optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
fun ok(vararg pairs: Pair<String, Any?>) = obj("ok" to true, *pairs)
fun bytesResponse(data: ByteArray, mime: String, vararg headers: Pair<String, String>): MockResponse =
    MockResponse().setBody(okio.Buffer().write(data)).setHeader("Content-Type", mime).apply { headers.forEach { setHeader(it.first, it.second) } }
fun textResponse(text: String, mime: String = "text/plain; charset=utf-8", status: Int = 200) =
    bytesResponse(text.toByteArray(), mime).setResponseCode(status)

val routes = mutableListOf<Route>()

/** Registers a route; {name} segments become parameters. host "" = chat.example and the other API names. */
fun route(method: String, pattern: String, auth: Auth = Auth.USER, host: String = "", handler: (Ctx) -> Any?) {
    val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    val regex = Regex(Regex.escape(pattern).replace(Regex("\\{\\w+}"), "\\\\E([^/]+)\\\\Q").replace("\\Q\\E", ""))
    routes += Route(host, method, regex, names, auth, handler)
}

object StubServer {
    const val PASSWORD = "eli-stub-pass"
    private var server: MockWebServer? = null
    private var ticking: java.util.concurrent.ScheduledFuture<*>? = null
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "eli-stub-ticker").apply { isDaemon = true } }
    @Volatile var verbose = System.getProperty("eli.stub.verbose") == "true"

    /** Starts the server once (127.0.0.1:443, TLS); later calls return the running instance. */
    @JvmStatic @Synchronized fun start(): StubServer {
        if (server != null) return this
        if (routes.isEmpty()) { securityRoutes(); authRoutes(); chatRoutes(); peopleRoutes(); signalRoutes(); feedRoutes(); adminRoutes(); pollRoutes() }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val mws = MockWebServer()
        val tls = sslContext().socketFactory
        // Robolectric puts Conscrypt first among the JVM's security providers, and the JDK's TLS
        // classes then fail to initialise; creating one socket now initialises them beforehand.
        tls.createSocket().close()
        mws.useHttps(tls, false)
        mws.protocols = listOf(Protocol.HTTP_1_1)
        mws.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                while (mws.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // nothing is kept per request
                return handle(request)
            }
        }
        mws.start(InetAddress.getByName(System.getProperty("eli.stub.address", "127.0.0.1")), Integer.getInteger("eli.stub.port", 443))
        server = mws
        ticking = ticker.scheduleWithFixedDelay({ runCatching { synchronized(lock) { tick() } }.onFailure { it.printStackTrace() } }, 1, 1, TimeUnit.SECONDS)
        println("Eli stand-in server: https://chat.example (127.0.0.1:${mws.port})")
        return this
    }

    @JvmStatic @Synchronized fun stop() { ticking?.cancel(false); server?.shutdown(); server = null }

    /** Forgets all accounts, chats, files and sockets (the update feed and service uptimes too). */
    @JvmStatic fun reset() = synchronized(lock) { db.sockets.values.flatten().forEach { it.ws.close(1001, "server reset") }; db = Db(); feed = Feed() }

    val port: Int get() = server?.port ?: -1

    // ---- test hooks ----
    /** The last code or link token mailed to this address (registration, new device, password, admin PIN). */
    @JvmStatic fun lastCode(email: String): String? = synchronized(lock) { db.mail.lastOrNull { it.to.equals(email, true) }?.code }
    /** All mails "sent" so far. */
    @JvmStatic fun mails(): List<Mail> = synchronized(lock) { db.mail.toList() }
    /** Follows the confirmation link of a pending registration, as the user would from the mail. */
    @JvmStatic fun confirm(email: String): Boolean = synchronized(lock) {
        val a = db.accounts.values.firstOrNull { it.email.equals(email, true) } ?: return false
        confirmAccount(a, lastCode(email) ?: return false)
    }
    /** Creates a confirmed account at once (admin only if asked); the given device is already trusted. Returns its id. */
    @JvmStatic @JvmOverloads fun createUser(name: String, username: String, email: String, password: String, admin: Boolean = false, pin: String? = null, device: String? = null): String = synchronized(lock) {
        checkProfile(null, name, username, email, null)
        val a = newAccount(name, username, email, "", password)
        a.confirmed = true; a.pin = pin; a.role = if (admin) "admin" else "user"; device?.let { a.devices += it }
        a.id
    }
    /** Makes two accounts contacts of each other. */
    @JvmStatic fun makeContacts(email: String, otherEmail: String) = synchronized(lock) { makeContacts(account(email), account(otherEmail)) }
    /** Sends a direct message as a user (as their app would); returns the message id. */
    @JvmStatic fun sendAs(fromEmail: String, toEmail: String, text: String): String = synchronized(lock) {
        val from = account(fromEmail); post(from, targetChat(from, obj("recipient_id" to account(toEmail).id)), text).id
    }
    /** Creates a group owned by the first address with the others as members; returns its id. */
    @JvmStatic fun createGroup(ownerEmail: String, name: String, vararg memberEmails: String): String = synchronized(lock) {
        val g = Group(nextId(), name, account(ownerEmail).id).apply { members += creatorId; memberEmails.forEach { members += account(it).id } }
        db.groups[g.id] = g; groupChanged(g); g.id
    }
    @JvmStatic fun setPin(email: String, pin: String?) = synchronized(lock) { account(email).pin = pin }
    @JvmStatic fun setRole(email: String, role: String) = synchronized(lock) { account(email).role = role }
    @JvmStatic fun trustDevice(email: String, deviceId: String) = synchronized(lock) { account(email).devices += deviceId; Unit }
    @JvmStatic fun userId(email: String): String = synchronized(lock) { account(email).id }
    /** Leaves an animated emoji without its animation: /assets/animated-emoji/{code}.json answers 404. */
    @JvmStatic fun dropAnimation(code: String) = synchronized(lock) { db.noAnimation += code; Unit }
    /** Incidents the app posted to /api/client/errors. */
    @JvmStatic fun clientErrors(): List<JSONObject> = synchronized(lock) { db.incidents.map { JSONObject(it.toString()) } }
    /** Whether /api/register_push_token reports push delivery as ready (the stand-in sends no pushes). */
    @JvmStatic var fcmReady = false
    /** Publishes an app release on app-updates.example (latest.json, changes-<code>.txt and the file). */
    @JvmStatic @JvmOverloads fun publishRelease(code: Int, version: String, apk: ByteArray, notes: String = "", minSdk: Int = 26, packageName: String = "ru.fenbenex.messenger") =
        synchronized(lock) { feed.release = Release(code, version, apk, minSdk, packageName); if (notes.isNotBlank()) feed.notes[code] = notes }
    /** Sets the text of changes-<code>.txt. */
    @JvmStatic fun setReleaseNotes(code: Int, text: String) = synchronized(lock) { feed.notes[code] = text }
    /** A login QR token as a desktop client would show it; approvedBy tells who approved it. */
    @JvmStatic fun loginQr(): String = synchronized(lock) { (hex(16) + "." + b64(hex(24).toByteArray())).also { db.loginQr[it] = "" } }
    @JvmStatic fun loginQrApprovedBy(token: String): String? = synchronized(lock) { db.loginQr[token]?.takeIf { it.isNotBlank() } }

    private fun account(email: String) = db.accounts.values.first { it.email.equals(email, true) }

    private fun sslContext(): SSLContext {
        val file = System.getProperty("eli.stub.keystore")?.let(::File) ?: generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/tls/server.p12") }.firstOrNull { it.isFile } ?: error("stubs/tls/server.p12 not found; set -Deli.stub.keystore")
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(file).use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
        // The JDK's own TLS provider, not Conscrypt, which Robolectric makes the default.
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
    }

    private fun handle(request: RecordedRequest): MockResponse = synchronized(lock) {
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val path = ("https://x" + (request.path ?: "/")).toHttpUrl().encodedPath
        val feedHost = host == "app-updates.example"
        var match: Pair<Route, MatchResult>? = null
        var methodSeen = false
        for (r in routes) {
            if ((r.host == "app-updates.example") != feedHost) continue
            val m = r.regex.matchEntire(path) ?: continue
            methodSeen = true
            if (r.method == request.method) { match = r to m; break }
        }
        val response = try {
            val (r, m) = match ?: throw Fail(if (methodSeen) 405 else 404, if (methodSeen) "Метод не поддерживается." else "Не найдено.")
            val c = Ctx(request, r.names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap())
            authorize(c, r.auth)
            when (val result = r.handler(c)) {
                is MockResponse -> result
                is JSONObject -> textResponse(result.toString(), "application/json; charset=utf-8")
                null -> textResponse(ok().toString(), "application/json; charset=utf-8")
                else -> textResponse(result.toString())
            }.apply { c.setCookies.forEach { addHeader("Set-Cookie", it) } }
        } catch (f: Fail) {
            textResponse(obj("message" to f.message).toString(), "application/json; charset=utf-8", f.status)
        } catch (e: Exception) {
            e.printStackTrace()
            textResponse(obj("message" to "Внутренняя ошибка. Повторите попытку позже.").toString(), "application/json; charset=utf-8", 500)
        }
        val line = "${request.method} $host$path -> ${response.status.substringAfter(' ').substringBefore(' ')}"
        log(line)
        if (verbose) println(line)
        response
    }

    @JvmStatic fun main(args: Array<String>) {
        start()
        println("Hosts: stubs/hosts; trust stubs/tls/truststore.p12 (password $PASSWORD). Ctrl-C stops.")
        Thread.currentThread().join()
    }
}

/** One lock guards all server state; every request and socket message runs under it. */
val lock = Any()
