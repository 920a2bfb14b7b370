/*
 * Launches MainActivity under Robolectric with native graphics, waits for the first screen to
 * settle, prints its unmerged semantics tree and renders the window's decor view into a PNG. The
 * network is marked online in the constructor, before the rule starts the activity.
 */
package ch.inss.aimobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on the JVM (README): Robolectric launches MainActivity from the manifest, as
 * Android would, on a network with internet; the first screen's texts go to standard output and
 * its picture to target/first-screen.png. Not part of the test run (see pom.xml).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Initialisers run in textual order, so the network has internet before the rule below is
     * created and launches the activity.
     */
    init { TestHost.goOnline(ApplicationProvider.getApplicationContext()) }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString())
        val view = app.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument of 100 changes nothing.
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
