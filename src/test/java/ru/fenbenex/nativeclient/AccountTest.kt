/*
 * Drives account flows through MainActivity's Compose screens against StubServer, which is started
 * once for the whole class before any test runs. Each test starts from a fresh install and has a
 * random id suffix, so the accounts it seeds with user() never collide on the shared server. The
 * helpers wait for text, scroll a node into view when it sits in a scrollable container, then type
 * or tap by visible label. Results are checked through the model's state (me) and the app's vault.
 * restart() rebuilds the app mid-test for the persistence cases.
 */
package ru.fenbenex.nativeclient

import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import eli.stub.StubServer
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Account jobs, each from the program's start through the sign-in screens against the stand-in server. */
@RunWith(EliTestRunner::class)
class AccountTest {
    /**
     * Order 0 makes FreshInstall the outer rule, so its setup runs before the compose rule
     * launches MainActivity.
     */
    @get:Rule(order = 0)
    val fresh = FreshInstall()
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Eight characters of a random UUID, appended to every user name and email this test creates.
     */
    private val id = UUID.randomUUID().toString().take(8)
    /**
     * Read through the compose rule's activity at each access; after restart() the relaunched
     * activity's model is only reachable through restart()'s return value.
     */
    private val model get() = compose.activity.model

    /**
     * Waits up to 15 s until at least one node carries this text; it checks presence only, not
     * enabled state.
     */
    private fun seen(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls only when the same matcher also finds the node under a scrollable ancestor, because
     * performScrollTo fails on a node with no scrollable parent.
     */
    private fun node(m: SemanticsMatcher) = compose.onNode(m).apply { if (compose.onAllNodes(m and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) performScrollTo() }
    /**
     * Requiring the set-text action means a caption or button with the same words as the field's
     * label is never picked.
     */
    private fun type(label: String, value: String) { node(hasSetTextAction() and hasText(label)).performTextInput(value) }
    private fun tap(text: String) { node(hasClickAction() and hasText(text)).performClick() }
    /**
     * The default password is the one user() gives every seeded account.
     */
    private fun login(identifier: String, password: String = "password1") { seen("Войти"); type("Логин или email", identifier); type("Пароль", password); tap("Войти") }
    private fun unlock(pin: String) { seen("Введите PIN-код"); type("PIN", pin); tap("Разблокировать") }
    /** An account named [name] plus this test's id; a trusted device logs in without a mailed code. */
    private fun user(name: String, pin: String? = null, trusted: Boolean = true) = "$name$id".also {
        // Only a trusted account is tied to this app's vault deviceId; with null the server gets
        // no device for it.
        StubServer.createUser(it, it, "$it@mail.example", "password1", pin = pin, device = if (trusted) model.app.vault.deviceId else null)
    }
    private fun signedIn(m: EliModel = model) {
        // Each poll first lets Compose go idle, so state changes from network answers can reach
        // the model before me is checked.
        compose.waitUntil(15_000) { compose.waitForIdle(); m.state.value.me != null }
        compose.onAllNodes(hasText("Войти")).assertCountEquals(0)
        compose.onAllNodes(hasText("Восстанавливаем сеанс…")).assertCountEquals(0)
    }

    /** The process restarts: services rebuilt over the same saved data, then a new MainActivity. */
    private fun restart(): EliModel {
        // Captured before the scenario closes, since model reads through the activity that is
        // about to go away.
        val app = model.app
        compose.activityRule.scenario.close()
        // The same application object is reused, with onCreate called by hand between closing and
        // relaunching, so the new activity sees rebuilt services.
        app.onCreate()
        lateinit var again: EliModel
        // onActivity runs its block synchronously on the main thread, so again is assigned before
        // it is returned.
        ActivityScenario.launch(MainActivity::class.java).onActivity { again = it.model }
        return again
    }

    @Test
    fun registrationConfirmedByMailSignsIn() {
        val email = "reg$id@mail.example"
        seen("Войти"); tap("Регистрация")
        type("Имя", "Reg"); type("Email", email); type("Логин", "reg$id"); type("Пароль", "password1"); type("Повторите пароль", "password1")
        tap("Зарегистрироваться")
        seen("Мы отправили письмо на $email. Откройте ссылку в нём, чтобы завершить регистрацию.")
        assertTrue(StubServer.confirm(email))
        // idleFor advances Robolectric's main-looper clock six seconds, enough for the poll to
        // fire and see the confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)) // the registration-status poll
        signedIn()
        assertEquals("reg$id", model.state.value.me!!.optString("username"))
    }

    @Test
    fun newDeviceEntersMailedCode() {
        // An untrusted device makes login send a code, which StubServer records and lastCode reads
        // back.
        val login = user("dev", trusted = false); login("$login@mail.example")
        seen("Мы отправили код подтверждения для нового устройства")
        type("Код из письма", StubServer.lastCode("$login@mail.example")!!); tap("Подтвердить")
        signedIn()
    }

    @Test
    fun passwordLoginLandsInApp() {
        login(user("pass"))
        signedIn()
        // After login, the vault's logged_in_user key holds the signed-in user's id.
        assertEquals(model.state.value.me!!.optString("id"), model.app.vault["logged_in_user"])
    }

    @Test
    fun wrongPasswordAndEmptyFieldShowTheirMessages() {
        login(user("wrong"), "password2")
        seen("Неверный логин или пароль.")
        // The registration form submitted with every field empty reports the missing name.
        tap("Регистрация"); tap("Зарегистрироваться")
        seen("Введите имя.")
    }

    @Test
    fun pinScreenUnlocksWithRightPin() {
        login(user("pin", pin = "4321"))
        unlock("0000"); seen("Неверный PIN-код.")
        unlock("4321"); signedIn()
    }

    @Test
    fun forgottenPasswordMailsResetLink() {
        val email = user("reset") + "@mail.example"
        seen("Войти"); tap("Забыли пароль")
        type("Email", email); tap("Сбросить пароль")
        seen("Если адрес зарегистрирован, мы отправили на него ссылку для сброса пароля.")
        // A non-null code shows StubServer recorded a mail for this address.
        assertNotNull(StubServer.lastCode(email))
    }

    @Test
    fun savedSessionIsRestoredAfterRestart() {
        login(user("restore")); signedIn()
        signedIn(restart())
    }

    @Test
    fun lockNowOutlivesRestartThenSignOutFromPinScreen() {
        login(user("lock", pin = "4321")); unlock("4321"); signedIn()
        // The lock is set before restart(), so the PIN screen after relaunch shows that it was
        // persisted.
        compose.runOnUiThread { model.lockNow() }
        val again = restart()
        unlock("4321"); signedIn(again)
        compose.runOnUiThread { again.lockNow() }
        seen("Введите PIN-код"); tap("Выйти из аккаунта")
        seen("Войти")
        assertNull(again.app.vault["logged_in_user"])
        // Signing out must also leave no cookie for the server's root URL, so the header comes
        // back empty.
        assertEquals("", again.api.cookies.header(again.api.url("/")))
    }

    @Test
    fun deletedAccountCannotSignInAgain() {
        val login = user("gone"); login(login); signedIn()
        compose.runOnUiThread { model.deleteAccount() }
        // deleteAccount returns the app to the sign-in screen, which login() waits for before the
        // same credentials are refused.
        login(login)
        seen("Неверный логин или пароль.")
    }

    companion object {
        /**
         * Started once before any test in the class; every test shares the same server.
         */
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }
}
