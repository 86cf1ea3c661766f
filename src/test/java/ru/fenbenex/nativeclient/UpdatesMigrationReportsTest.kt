/*
 * Tests the app's update checks and downloads, the notice about an old package, and error reports,
 * all against StubServer. The Robolectric package manager sets install times and adds the old
 * package before the activity is recreated. `StubServer.publishRelease` sets what the feed offers.
 * Download progress is collected from `updates.state` on another coroutine. After the class runs,
 * the feed goes back to release 1.0.33.
 */
package ru.fenbenex.nativeclient

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eli.stub.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * App updates from the feed, the migration notice for the old package, and error reports.
 * The host reports no signer for the installed app, so the app's own rule (the same signers as the
 * installed Eli) refuses every download here: no file passes it and none is made to.
 */
class UpdatesMigrationReportsTest : EliAppTest() {
    /**
     * Getters, not stored values, so each use reads the current `model` again after an activity is
     * recreated.
     */
    private val app get() = model.app
    private val packages get() = shadowOf(app.packageManager)
    private val updates get() = app.updates

    /**
     * Waits for the text before clicking, so the click never runs ahead of the screen.
     */
    private fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }

    @Test fun updatedAppShowsNotesThenDownloadsNewerReleaseAndRefusesUncheckedFile() {
        // Host data: this install replaced an earlier one.
        packages.getInternalMutablePackageInfo(app.packageName).apply { firstInstallTime = 1_000; lastUpdateTime = 90_000 }
        // The random generator is seeded with 37, so the 3 MB body is the same on every run.
        StubServer.publishRelease(37, "1.0.34", Random(37).nextBytes(3_000_000), "Eli 1.0.34")
        user(me, "Я"); signIn()
        waitFor("Обновлено"); waitFor("— Исправления и улучшения стабильности.")
        click("Понятно")
        waitFor("Обновление Eli 1.0.34")
        val progress = CopyOnWriteArrayList<Int>()
        val state = updates.state
        // Records each progress value off the main thread; CopyOnWriteArrayList allows adding and
        // reading at the same time.
        val watching = CoroutineScope(Dispatchers.Default).launch { state.collect { it.progress?.let(progress::add) } }
        click("Загрузить")
        waitFor("Не удалось скачать обновление. Повторите попытку.")
        watching.cancel()
        // At least three values, never decreasing and ending at 100: the whole file was fetched,
        // then refused.
        assertTrue("progress $progress", progress.size > 2 && progress == progress.sorted() && progress.last() == 100)
        // No install offer, no ready flag and no APK left in the cache.
        assertFalse(has("Установить") || updates.state.value.ready || File(app.cacheDir, "downloads/eli-update.apk").exists())
    }

    @Test fun aboutPageCheckRefusesFeedOfAnotherPackageAndFindsNewRelease() {
        // A feed entry for OLD_ELI_PACKAGE is refused by the check; the same release published for
        // this package is then found.
        StubServer.publishRelease(38, "1.0.35", ByteArray(1_000), packageName = OLD_ELI_PACKAGE)
        user(me, "Я"); signIn()
        compose.onNodeWithContentDescription("Настройки").performClick()
        click("О мессенджере"); click("Проверить обновления")
        waitFor("Не удалось проверить обновления. Повторите позже.")
        StubServer.publishRelease(38, "1.0.35", ByteArray(1_000))
        click("Проверить обновления")
        waitFor("Доступна версия 1.0.35")
        waitFor("Обновление Eli 1.0.35")
    }

    @Test fun oldClientInstalledShowsMigrationNoticeThatCanBeActedOn() {
        oldClientInstalled()
        waitFor("Новое приложение Eli")
        click("Понятно")
        user(me, "Я"); signIn()
        waitFor("Удалить старое приложение?")
        click("Удалить")
        // Consumes the intent that Удалить launched.
        val uninstall = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:$OLD_ELI_PACKAGE", uninstall.data.toString())
        until { !has("Удалить старое приложение?") }
    }

    @Test fun dismissedMigrationNoticeStaysDismissedAfterRestart() {
        oldClientInstalled()
        click("Понятно")
        user(me, "Я"); signIn()
        click("Не сейчас")
        // Recreating the activity imitates a restart; the wait lets the session restore before the
        // screen is checked.
        compose.activityRule.scenario.recreate()
        until { state.me != null && !state.restoring }; compose.waitForIdle()
        assertFalse(has("Новое приложение Eli") || has("Удалить старое приложение?"))
    }

    @Test fun crashAndConnectionFailureAreSentToErrorReports() {
        // An uncaught exception on its own thread before sign-in; join waits until it has been
        // thrown.
        Thread { throw IllegalStateException("crash before sign-in") }.apply { start(); join() }
        val mine = user(me, "Я"); signIn()
        until { StubServer.clientErrors().any { it.optString("user_id") == mine && it.optString("exception") == "IllegalStateException" } }
        // With the stub stopped, the refresh fails and its report is queued. `finally` restarts
        // the stub even if the wait fails.
        StubServer.stop()
        try {
            model.refresh()
            until { pendingReports().contains("POST /heartbeat") }
        } finally { StubServer.start() }
        // The refresh that failed reads once more 1.2 s on, then sends what was queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
        // Idles the main looper on each poll, so queued sends run between checks.
        until { shadowOf(Looper.getMainLooper()).idle(); StubServer.clientErrors().any { it.optString("user_id") == mine && it.optString("endpoint") == "POST /heartbeat" && it.optString("failure_type") == "network_connection" } }
    }

    @Test fun refusedSignInIsNotRecordedAsIncident() {
        user(me, "Я")
        until { !state.restoring && !state.loading }
        model.login(me, "not-the-password")
        until { state.error == "Неверный логин или пароль." }
        // A wrong password queues no incident.
        assertEquals(emptyList<String>(), pendingReports())
    }

    /** The old package is on the device when the app starts. */
    private fun oldClientInstalled() {
        // Installs the old package, then recreates the activity so the app finds it at start.
        packages.installPackage(PackageInfo().apply { packageName = OLD_ELI_PACKAGE; applicationInfo = ApplicationInfo().apply { packageName = OLD_ELI_PACKAGE } })
        compose.activityRule.scenario.recreate()
    }

    /** The operations of the incidents queued on the device and not sent yet. */
    private fun pendingReports() = JSONArray(app.getSharedPreferences("eli_incidents", Context.MODE_PRIVATE).getString("pending", "[]"))
        .let { queue -> (0 until queue.length()).map { queue.getJSONObject(it).optString("operation") } }

    companion object {
        /** Back to the feed's own release, so later classes see no update on offer. */
        @AfterClass @JvmStatic fun feed() { StubServer.publishRelease(36, "1.0.33", ByteArray(0)) }
    }
}
