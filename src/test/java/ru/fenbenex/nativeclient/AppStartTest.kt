/*
 * Starts the app from a fresh install as Android would, against StubServer, waits for the sign-in
 * button and saves a PNG of the screen. Native graphics mode is what lets captureToImage produce
 * real pixels.
 */
package ru.fenbenex.nativeclient

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import eli.stub.StubServer
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The program's start as Android runs it: EliApplication, then MainActivity, against the stand-in server. */
@RunWith(EliTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * Outer rule, so the install is reset before MainActivity is launched.
     */
    @get:Rule(order = 0)
    val fresh = FreshInstall()
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallRestoresThenShowsSignIn() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Войти")).fetchSemanticsNodes().isNotEmpty() }
        val picture = File("target/eli-start.png").absoluteFile
        // Writes a lossless PNG of the whole root to target/eli-start.png.
        picture.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen saved to $picture")
    }

    companion object {
        /**
         * One server for the class, started before the activity first runs.
         */
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }
}
