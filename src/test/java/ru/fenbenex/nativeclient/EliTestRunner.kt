package ru.fenbenex.nativeclient

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric with the stand-in server loaded outside the Android sandbox, so that it runs on the
 * plain JVM's TLS and keeps one instance across test classes.
 */
class EliTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("eli.stub").doNotAcquirePackage("okhttp3").doNotAcquirePackage("okio").doNotAcquirePackage("org.json")
            .build()
}

/**
 * Starts each test from a fresh install. One JVM runs many tests: Robolectric keeps the
 * SharedPreferences cache, the lifecycle library keeps the first Application in its view-model
 * factory and FileProvider the folders of the first test's app data, so all three are reset before
 * the activity is created (use it with order = 0).
 */
class FreshInstall : org.junit.rules.ExternalResource() {
    override fun before() {
        androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("eli_vault", 0).edit().clear().commit()
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as java.util.HashMap<*, *>).clear()
    }
}

/**
 * What every app test shares: a fresh install, the activity, the stand-in server, users with the
 * password "secret123", signing in through the sign-in screen and requests made as another user.
 */
@org.junit.runner.RunWith(EliTestRunner::class)
abstract class EliAppTest {
    @get:org.junit.Rule(order = 0)
    val fresh = FreshInstall()
    @get:org.junit.Rule(order = 1)
    val compose = androidx.compose.ui.test.junit4.createAndroidComposeRule<MainActivity>()
    protected val id = java.util.UUID.randomUUID().toString().take(8)
    protected val me = "me$id@eli.test"
    protected val peer = "peer$id@eli.test"
    protected val model get() = compose.activity.model
    protected val state get() = model.state.value

    protected fun user(email: String, name: String, admin: Boolean = false) =
        eli.stub.StubServer.createUser(name, email.substringBefore('@'), email, "secret123", admin, device = model.app.vault.deviceId)
    protected fun has(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    protected fun until(check: () -> Boolean) = try { compose.waitUntil(15_000, check) } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("${timeout.message}; on screen: ${compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), true).fetchSemanticsNodes().joinToString { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.joinToString() }}", timeout)
    }
    protected fun waitFor(text: String) = until { has(text) }

    /** Signs in through the sign-in screen and waits for the signed-in app. */
    protected fun signIn(email: String = me) {
        waitFor("Войти")
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText("Логин или email")).performTextInput(email)
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText("Пароль")).performTextInput("secret123")
        compose.onNodeWithText("Войти").performClick()
        until { state.me != null && !has("Войти") }
    }

    /** Signs a user in over the API, as another of their devices would, and returns the session cookie. */
    protected fun login(email: String): String = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://chat.example/auth/login")
        .header("X-Eli-Device-Id", model.app.vault.deviceId)
        .post("""{"identifier":"$email","password":"secret123"}""".toRequestBody()).build()).execute().use { response ->
        response.headers("Set-Cookie").joinToString("; ") { it.substringBefore(';') }
    }

    /** A request as the given user's own app would make it. */
    protected fun api(email: String, path: String, body: String): org.json.JSONObject = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url("https://chat.example$path")
        .header("Cookie", login(email)).post(body.toRequestBody()).build()).execute().use { org.json.JSONObject(it.body!!.string()) }

    companion object {
        @org.junit.BeforeClass @JvmStatic fun server() { eli.stub.StubServer.start() }
    }
}
