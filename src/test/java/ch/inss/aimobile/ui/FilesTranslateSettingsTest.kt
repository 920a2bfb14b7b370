/*
 * Drives the Files, Translate and Settings screens end to end through Compose semantics under
 * Robolectric, with MainActivity talking over TCP to a local GatewayStub. The stub is started and
 * the device marked online before the activity rule launches MainActivity, and UiSteps shares both
 * the rule and the stub to connect and steer the screens. Setup clears the process-wide settings
 * DataStore and the chat history of three modes, and teardown closes the stub and clears the
 * settings again, so no test sees another's state. Some tests seed state directly, through
 * repositories or raw protocol requests to the stub, and then check what the UI shows.
 */
package ch.inss.aimobile.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import ch.inss.aimobile.MainActivity
import ch.inss.aimobile.TestHost
import ch.inss.aimobile.data.model.SavedChat
import ch.inss.aimobile.data.preferences.settingsDataStore
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewaystub.GatewayStub
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** Each job of the Files, Translate and Settings screens, from MainActivity's Home against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class FilesTranslateSettingsTest {
    /**
     * Field initializers run in declaration order, so the stub is listening and the device online
     * before the rule below creates MainActivity.
     */
    private val stub: GatewayStub = TestHost.startStub()
    init { TestHost.goOnline(ApplicationProvider.getApplicationContext<Application>()) }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val ui = UiSteps(app, stub)

    /** The settings changed here (speaking on, a speech language) are not left to later test classes. */
    @After fun tearDown() {
        stub.close()
        // Runs blocking so the clear has finished before the next test's activity reads its
        // settings.
        runBlocking { app.activity.applicationContext.settingsDataStore.edit { it.clear() } }
    }

    /** DataStore keeps one instance per process: settings and chats of earlier tests go first. */
    @Before fun forgetEarlierSettingsAndChats() = runBlocking {
        val context = app.activity.applicationContext
        context.settingsDataStore.edit { it.clear() }
        // One clear per mode key; history of any other mode is left alone.
        listOf("chat", "docs", "dev").forEach { ChatHistoryRepository(context).clearMode(it) }
    }

    /**
     * The default group-token connection suffices for settings that need no account; tests that
     * need a signed-in user pass ui::connectAsAlice instead.
     */
    private fun openSettings(connect: () -> Unit = { ui.connectWithToken("team-token-1234") }) {
        connect()
        ui.openSettings()
    }

    private fun scrollTo(matcher: SemanticsMatcher) = ui.scrollTo(matcher)

    /**
     * Requiring a click action matches the clickable Back icon and skips a plain node with the
     * same description.
     */
    private fun back() = app.onNode(hasContentDescription("Back") and hasClickAction()).performClick()

    /**
     * Only nodes inside a popup match, so the anchor button that shows the same language name is
     * not picked as well.
     */
    private fun inMenu(text: String) = app.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isPopup()))

    @Test
    fun uploadedTextFileIsIngestedAndItsRecordsListed() {
        // Placed in the activity's cache directory so a file Uri to it can be read through the
        // ContentResolver.
        val file = File(app.activity.cacheDir, "tides.txt")
        // Worked size: 37 characters, two newlines and 34 characters give 73 ASCII bytes, the
        // figure expected below; the blank line splits it into the two paragraphs that match "2
        // records".
        file.writeText("The moon pulls the oceans into tides.\n\nSpring tides follow the full moon.")
        ui.openFromHome("Upload")
        ui.button("Choose file").performClick()
        // The document picker answers with the file; the screen reads it through the ContentResolver.
        val activity = shadowOf(app.activity)
        // Takes the launch the Choose file click recorded, so the assertion checks the picker was
        // started with ACTION_OPEN_DOCUMENT.
        val picked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.action)
        // Hands the picker's result back to the activity as if the user had chosen the file.
        activity.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.waitForText("tides.txt")
        app.onNode(isToggleable() and hasText("Add to vector store")).performClick()
        // Excluding selectable nodes leaves the action button and skips any selectable item
        // carrying the same "Upload" label.
        app.onNode(hasText("Upload") and hasClickAction() and !isSelectable()).performClick()
        ui.waitFor(hasText("Uploaded: tides.txt (73 bytes, 2 records to index)"))
        // The view model asks every 2 s (main-looper time); the stand-in indexes by real time.
        ui.waitFor(hasText("Ingestion: COMPLETED: 2 records indexed"), tickMs = 500)
        back()
        ui.waitForText("Home")
        ui.button("Records").performClick()
        ui.waitForText("tides.txt")
        // After ingestion the records list is expected to show the file's two chunks and a count
        // of one record.
        app.onNodeWithText("2 chunks", substring = true).assertExists()
        app.onNodeWithText("1 record").assertExists()
    }

    @Test
    fun translationShowsItsOutputAndDetectedLanguageAndSwapSwaps() {
        // Home shows the Translate card to a signed-in user only.
        ui.openFromHome("Translate", ui::connectAsAlice)
        ui.waitForText("German")
        // An empty text is not translated.
        ui.button("Translate").assertIsNotEnabled()
        ui.button("German").performClick()
        inMenu("English").performClick()
        // The source field is the only node with a set-text action at this point.
        app.onNode(hasSetTextAction()).performTextInput("Grüße aus Bern")
        ui.button("Translate").performClick()
        // The expected output is the input's words in reverse order, prefixed with the target code
        // "en".
        ui.waitForText("[en] Bern aus Grüße")
        // The source was auto-detected: its language is shown beside the output.
        app.onNode(hasText("German")).assertExists()

        // A concrete source language is chosen first so that swapping has two languages to
        // exchange.
        ui.button("Auto-detect").performClick()
        inMenu("German").performClick()
        app.onNode(hasContentDescription("Swap languages") and hasClickAction()).performClick()
        // After the swap the earlier translation becomes the input text.
        ui.waitFor(hasSetTextAction() and hasText("[en] Bern aus Grüße"))
        // From comes first, then To.
        val pickers = app.onAllNodes(hasClickAction() and (hasText("English") or hasText("German")))
        pickers[0].assert(hasText("English"))
        pickers[1].assert(hasText("German"))
    }

    @Test
    fun syncPushesLocalChatsAndPullsTheServersOnes() {
        val context = app.activity.applicationContext
        // A local chat with one user message; its timestamp of 1 ms after the epoch makes it older
        // than the server session.
        val local = JSONArray().put(JSONObject().put("id", "m1").put("role", "user").put("content", "Local otters").put("timestamp", 1L))
        runBlocking { ChatHistoryRepository(context).save(SavedChat(sessionId = "chat-local-1", mode = "chat", title = "Local otters", messagesJson = local.toString())) }
        // A session saved on the server from elsewhere, newer than the local chat.
        val entry = JSONObject().put("id", "s1").put("type", "chat").put("role", "user").put("content", "Server beavers")
        val session = JSONObject().put("tab", "ask").put("sessionKey", "chat-server-1").put("entries", JSONArray().put(entry))
            .put("updatedAt", Instant.now().plusSeconds(60).toString())
        // Seeded over a separate protocol connection signed in as the same user the app will use,
        // so the session belongs to that account; use closes the connection afterwards.
        GatewayConnection.connect("127.0.0.1", stub.port(), 5_000).use { conn ->
            conn.auth("alice@example.com", "alice-secret")
            conn.send(Request.of(Opcode.SYNC_HISTORY, Param.ofString(JSONObject().put("sessions", JSONArray().put(session)).toString())))
        }

        openSettings(ui::connectAsAlice)
        // The switch carries no text of its own, so it is found through its sibling label.
        app.onNode(isToggleable() and hasAnySibling(hasText("Store history on server"))).performClick()
        // Sync only becomes usable once server history is switched on.
        ui.waitFor(hasText("Sync") and isEnabled())
        ui.button("Sync").performClick()
        // One sent is the local chat and one received is the server session.
        ui.waitForText("Sync done: 1 sent, 1 received")
        back()
        // The history then holds both chats: the local one and the pulled one.
        ui.waitFor(hasContentDescription("History (2)"))
    }

    @Test
    fun signOutEverywhereReturnsToConnect() {
        openSettings(ui::connectAsAlice)
        scrollTo(hasText("Sign out everywhere"))
        ui.button("Sign out everywhere").performClick()
        ui.waitForText("Sign out everywhere?")
        ui.button("Sign out").performClick()
        // The Connect screen is recognised by its Host text field.
        ui.waitFor(hasSetTextAction() and hasText("Host"))
    }

    @Test
    fun changedSpeechLanguageAndRateReachTheChat() {
        openSettings()
        scrollTo(hasText("Speech language"))
        ui.button("Automatic").performClick()
        inMenu("German").performClick()
        scrollTo(hasText("Speak responses"))
        app.onNode(isToggleable() and hasText("Speak responses")).performClick()
        // The rate slider appears once speaking is on, starting at 1.0x.
        ui.waitForText("1.0x")
        // The slider is the only node with a SetProgress action; it is set to 1.5.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        ui.waitForText("1.5x")
        back()

        ui.waitForText("Home")
        ui.button("Chat").performClick()
        app.onNode(hasContentDescription("Show audio settings") and hasClickAction()).performClick()
        // The chat's audio settings show the speech language chosen in Settings.
        ui.waitFor(hasText("German") and hasClickAction())
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Read this aloud")
        app.onNode(hasContentDescription("Send") and hasClickAction()).performClick()
        // The reply is spoken, and TextToSpeech keeps the rate in its request parameters, in hundredths.
        ui.waitFor(hasText("Turn 1:", substring = true))
        // Each poll idles the main looper so posted speech work runs; the rate is read from
        // TextToSpeech's private mParams bundle by reflection, and 1.5x times 100 gives 150.
        app.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            tts != null && shadowOf(tts).lastSpokenText?.contains("Turn 1:") == true &&
                ReflectionHelpers.getField<Bundle>(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE) == 150
        }
    }
}
