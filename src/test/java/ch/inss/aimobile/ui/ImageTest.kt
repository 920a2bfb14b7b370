/*
 * Drives the Images screen and its full-screen viewer end to end under Robolectric, signed in
 * against a local GatewayStub. Each test generates images through the UI and then checks several
 * results: the PNG files in the app's cache, the entries of ImageHistoryRepository, the stub's
 * image records read over a separate protocol connection, media-store inserts and started intents.
 * Setup clears the image history and turns voice mode off, because DataStore state outlives a
 * single test. Some tests hold the stub's monitor with synchronized(stub) to delay its answers, so
 * the app can be observed in a timed-out or transcribing state.
 */
package ch.inss.aimobile.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ch.inss.aimobile.MainActivity
import ch.inss.aimobile.MicrophoneShadow
import ch.inss.aimobile.TestHost
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.repository.ImageHistoryRepository
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewaystub.GatewayStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver

/** Each job of the Images screen and its viewer, from MainActivity's Home against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ImageTest {
    /**
     * Initializers run in order, so the stub is up and the device online before the rule below
     * starts MainActivity.
     */
    private val stub: GatewayStub = TestHost.startStub()
    init {
        val context = ApplicationProvider.getApplicationContext<Application>()
        TestHost.goOnline(context)
        // Granted up front so the spoken-prompt test can record without a permission dialog.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val ui = UiSteps(app, stub)
    /**
     * Lazy because app.activity exists only after the rule has started the activity.
     */
    private val settings by lazy { SettingsRepository(app.activity.applicationContext, SecureStorage(app.activity.applicationContext)) }

    @After fun tearDown() = stub.close()

    /** DataStore keeps one instance per process: images and voice mode of an earlier test go first. */
    @Before fun forgetEarlierImages() = runBlocking {
        ImageHistoryRepository(app.activity.applicationContext).clear()
        // Voice mode turned on by the spoken-prompt test is switched off again here.
        settings.setAudioMode(false)
    }

    /** Image records belong to a signed-in user. */
    private fun openImages() {
        ui.openFromHome("Images", ui::connectAsAlice)
        ui.waitForText("Prompt")
    }

    private fun generate(prompt: String) {
        ui.type("Prompt", prompt)
        ui.button("Generate").performClick()
        // Generation counts as finished once a clickable node described by the prompt is shown.
        ui.waitFor(hasContentDescription(prompt) and hasClickAction())
    }

    /** Taps the image in the pager once it is drawn (it has no height until Coil has loaded it). */
    private fun openViewer(prompt: String) {
        // The custom matcher passes only when the node's measured height is above zero.
        ui.waitFor(hasContentDescription(prompt) and SemanticsMatcher("drawn") { it.size.height > 0 })
        app.onNode(hasContentDescription(prompt) and hasClickAction()).performClick()
        ui.waitFor(hasContentDescription("Generated image"))
    }

    /**
     * Polls for up to 15 s, idling the main looper on each try so pending posts can remove the
     * node.
     */
    private fun waitGone(matcher: SemanticsMatcher) = app.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        app.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()
    }

    private fun tap(description: String) = app.onNode(hasContentDescription(description) and hasClickAction()).performClick()

    /** The images in the app's disk cache, newest last. */
    private fun cachedImages() = File(app.activity.cacheDir, "images").listFiles()!!.sortedBy { it.lastModified() }

    /** Width and height from a PNG's header. */
    private fun pngSize(bytes: ByteArray) = ByteBuffer.wrap(bytes).run { getInt(16) to getInt(20) }

    /** alice's image records as the stand-in holds them. */
    private fun serverRecords(): JSONArray = GatewayConnection.connect("127.0.0.1", stub.port(), 5_000).use { conn ->
        conn.auth("alice@example.com", "alice-secret")
        // The reply payload is decoded as text and parsed as a JSON array of records.
        JSONArray(String(conn.send(Request.of(Opcode.IMG_RECORDS)).data()))
    }

    @Test
    fun promptGivesAnImageOfTheAskedSizeInTheHistoryAndTheViewer() {
        openImages()
        // An empty prompt is not sent.
        ui.button("Generate").assertIsNotEnabled()
        ui.type("Width", "320")
        ui.type("Height", "240")
        ui.type("Steps", "4")
        ui.type("Seed", "7")
        generate("A lighthouse at dusk")
        ui.waitForText("History")
        // single() also checks that exactly one image was cached.
        assertEquals(320 to 240, pngSize(cachedImages().single().readBytes()))
        val entry = runBlocking { ImageHistoryRepository(app.activity).entries.first() }.single()
        // Steps and seed are the typed values; "prompt-1" is the id expected for the first prompt.
        assertEquals(listOf(4, 7L, "prompt-1"), listOf(entry.steps, entry.seed, entry.promptId))
        openViewer("A lighthouse at dusk")
        tap("Close")
        waitGone(hasContentDescription("Generated image"))
    }

    @Test
    fun templateAndRandomSeedGiveTheTemplatesSize() {
        openImages()
        // The template sets the size, expected below as 512 by 768, and names the entry
        // "portrait".
        ui.button("Tall portrait framing").performClick()
        tap("Randomize seed")
        generate("A fox in the snow")
        assertEquals(512 to 768, pngSize(cachedImages().single().readBytes()))
        val entry = runBlocking { ImageHistoryRepository(app.activity).entries.first() }.single()
        assertEquals("portrait", entry.templateName)
        // The !! fails if no seed was stored; a positive value shows the randomizer filled one in.
        assertTrue(entry.seed!! > 0)
    }

    @Test
    fun timedOutGenerationIsFoundWhenCheckedAgain() {
        openImages()
        ui.type("Prompt", "A slow sunrise")
        // The stand-in (its requests are synchronized on it) answers after the app's 30 s read timeout.
        synchronized(stub) {
            ui.button("Generate").performClick()
            ui.waitForText("Generating…")
            // Sleeping inside the block holds the monitor for 31 s, one second past the timeout,
            // so the app gives up first; leaving the block lets the held request finish.
            Thread.sleep(31_000)
        }
        ui.waitForText("Generation timed out")
        ui.button("Check again").performClick()
        ui.waitFor(hasContentDescription("A slow sunrise") and hasClickAction(), tickMs = 500)
        // Exactly one server record shows that checking again found the first generation and did
        // not add a second.
        assertEquals(1, serverRecords().length())
    }

    @Test
    fun keptImageShowsKeptAfterTheRecordsAreReloaded() {
        openImages()
        generate("A red kite over Bern")
        openViewer("A red kite over Bern")
        // Waits for Keep to become enabled before tapping it.
        ui.waitFor(hasContentDescription("Keep image") and isEnabled())
        tap("Keep image")
        ui.waitForText("Image kept")
        // The stub's record already says kept when the confirmation is shown.
        assertTrue(serverRecords().getJSONObject(0).getBoolean("kept"))
        // Leaving and opening the screen again reloads the records from the gateway.
        tap("Close")
        waitGone(hasContentDescription("Generated image"))
        tap("Back")
        ui.waitForText("Home")
        ui.button("Images").performClick()
        openViewer("A red kite over Bern")
        // After the reload the kept state comes from the gateway, so the button now offers to stop
        // keeping.
        ui.waitFor(hasContentDescription("Stop keeping image") and isEnabled())
        tap("Stop keeping image")
        ui.waitForText("Image no longer kept")
        assertEquals(false, serverRecords().getJSONObject(0).getBoolean("kept"))
    }

    @Test
    fun deleteRemovesTheImageAndGivesUpItsKeptOriginal() {
        openImages()
        generate("A tram in the rain")
        openViewer("A tram in the rain")
        ui.waitFor(hasContentDescription("Keep image") and isEnabled())
        tap("Keep image")
        // Waits until the keep has gone through, so Delete acts on a kept image.
        ui.waitFor(hasContentDescription("Stop keeping image") and isEnabled())
        tap("Delete")
        waitGone(hasContentDescription("A tram in the rain"))
        app.onNode(hasContentDescription("Generated image")).assertDoesNotExist()
        // With no images left, the History section is not shown.
        app.onNode(hasText("History")).assertDoesNotExist()
        assertTrue(cachedImages().isEmpty())
        // The server's kept flag is cleared after the image is gone from the UI, so it is polled.
        app.waitUntil(5_000) { !serverRecords().getJSONObject(0).getBoolean("kept") }
    }

    @Test
    fun saveWritesTheImageWhereTheSettingSays() {
        // The device's media store: what the app writes for the first new gallery item lands here.
        val gallery = ByteArrayOutputStream()
        // Binds this stream to the Uri of the first inserted media item, so the image bytes the
        // app writes there land in gallery.
        shadowOf(app.activity.contentResolver)
            .registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        ui.connectAsAlice()
        ui.openSettings()
        ui.scrollTo(hasText("Image save location"))
        ui.type("Image save location", "Pictures/Tests")
        tap("Back")
        // The empty lambda skips connecting, because the session is already open.
        ui.openFromHome("Images") {}
        ui.waitForText("Prompt")
        ui.type("Width", "200")
        ui.type("Height", "100")
        generate("A glacier cave")
        openViewer("A glacier cave")
        tap("Save image")
        ui.waitForText("Saved to Pictures/Tests")
        app.onNode(hasContentDescription("Already saved")).assertIsNotEnabled()
        // Exactly one insert was recorded, and the cast fails if the statement is not an insert.
        val insert = shadowOf(app.activity.contentResolver).statements.single() as ShadowContentResolver.InsertStatement
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/Tests", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(200 to 100, pngSize(gallery.toByteArray()))
        // The save path is not cleared in setup, so the test resets it itself.
        runBlocking { settings.setImageSavePath("") }
    }

    @Test
    fun shareStartsASendChooserWithAContentUri() {
        openImages()
        generate("A cable car")
        openViewer("A cable car")
        tap("Share")
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream is a content Uri from the app's FileProvider authority, not a file path.
        assertEquals("content" to "ch.inss.aimobile.fileprovider", uri.scheme to uri.authority)
    }

    @Test
    @Config(shadows = [MicrophoneShadow::class])
    fun spokenPromptIsTranscribedAndGeneratedAfterTheCountdown() {
        openImages()
        ui.type("Width", "320")
        ui.type("Height", "240")
        tap("Audio settings")
        // The only toggle on the audio settings is the voice-mode switch.
        app.onNode(isToggleable() and hasClickAction()).performClick()
        tap("Start recording")
        ui.waitFor(hasContentDescription("Stop recording"))
        // The screen starts the countdown when it has drawn the transcribing state and then the
        // idle one: the stand-in (its requests are synchronized on it) answers only after the first.
        synchronized(stub) {
            tap("Stop recording")
            ui.waitFor(hasContentDescription("Transcribing", substring = true))
        }
        // The countdown text appears once the transcription has come back.
        ui.waitFor(hasText("Generating in", substring = true))
        // The countdown runs on the main looper's clock: three seconds by default.
        ui.waitFor(hasText("History"), tickMs = 200)
        val entry = runBlocking { ImageHistoryRepository(app.activity).entries.first() }.single()
        // The stub's transcription is expected to give a four-word prompt, and the typed size
        // still applies to the result.
        assertEquals(4, entry.prompt.split(" ").size)
        assertEquals(320 to 240, pngSize(cachedImages().single().readBytes()))
    }
}
