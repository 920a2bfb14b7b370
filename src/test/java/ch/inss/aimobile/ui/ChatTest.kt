package ch.inss.aimobile.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import ch.inss.aimobile.HeldSpeechShadow
import ch.inss.aimobile.MainActivity
import ch.inss.aimobile.MicrophoneShadow
import ch.inss.aimobile.TestHost
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewaystub.GatewayStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job of the Chat and chat-history screens, from MainActivity's Home against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class ChatTest {
    /**
     * Started before the rule, so the first screen can connect to it.
     */
    private val stub: GatewayStub = TestHost.startStub()
    init {
        val context = ApplicationProvider.getApplicationContext<Application>()
        TestHost.goOnline(context)
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val ui = UiSteps(app, stub)

    /**
     * Lazy because app.activity exists only once the rule has launched the activity.
     */
    private val settings by lazy { SettingsRepository(app.activity.applicationContext, SecureStorage(app.activity.applicationContext)) }

    /** Voice settings are kept in the process-wide DataStore, where other screens read them too. */
    @After fun tearDown() {
        // All three are reset to false so later tests start with the voice features off.
        runBlocking { settings.setTranslateOnly(false); settings.setAudioMode(false); settings.setTtsEnabled(false) }
        stub.close()
    }

    /** DataStore keeps one instance per process, so chats saved by an earlier test go first. */
    @Before fun forgetEarlierChats() = runBlocking {
        // Rules wrap @Before, so the activity already exists here; clearing all three modes lets
        // "History (1)" count only this test's chat.
        listOf("chat", "docs", "dev").forEach { ChatHistoryRepository(app.activity.applicationContext).clearMode(it) }
    }

    /**
     * Connects with the group token unless a test passes another step, then waits for the message
     * field.
     */
    private fun openFromHome(card: String, connect: () -> Unit = { ui.connectWithToken("team-token-1234") }) {
        ui.openFromHome(card, connect)
        ui.waitFor(hasSetTextAction())
    }

    private fun send(text: String) {
        // The input field is found by its "Message" text.
        app.onNode(hasSetTextAction() and hasText("Message")).performTextInput(text)
        app.onNode(hasContentDescription("Send") and hasClickAction()).performClick()
    }

    /** Waits for [text] in a reply, then for the reply's end: the field takes text again. */
    private fun reply(text: String, tickMs: Long = 0) {
        ui.waitFor(hasText(text, substring = true), tickMs)
        ui.waitFor(hasSetTextAction() and hasText("Message"))
    }

    @Test
    fun chatMessageGetsItsStreamedAnswer() {
        openFromHome("Chat")
        // An empty message is not sent.
        app.onNode(hasContentDescription("Send") and hasClickAction()).assertIsNotEnabled()
        send("Tell me about northern lights")
        // "Tell me about northern lights" has 5 words: 4+2+5+8+6 = 25 letters plus 4 spaces, 29
        // characters.
        reply("Turn 1: you wrote 5 words (29 characters)")
        // The reply also lists the words in reverse order.
        app.onNodeWithText("Read backwards: lights northern about me Tell", substring = true).assertExists()
    }

    @Test
    fun docsQuestionIsAnsweredFromAnUploadedFileAndTheFilterChoosesIt() {
        // Uploads glaciers.txt over the protocol with the group token before the screen opens; use
        // closes the connection.
        GatewayConnection.connect("127.0.0.1", stub.port(), 5_000).use { conn ->
            conn.auth("team-token-1234")
            conn.send(Request.of(Opcode.UPLOAD_FILE, Param.ofString("glaciers.txt"),
                Param.ofBinary("Glaciers retreat when summers melt more snow than winters bring.".toByteArray()),
                Param.ofBool(true)))
        }
        openFromHome("Ask Docs")
        // Both terms must match unless OR is ticked: no record holds "volcano".
        app.onNode(hasSetTextAction() and hasText("Filter")).performTextInput("glaciers, volcano")
        send("Why do glaciers retreat?")
        // With both terms required nothing matches, so the answer reports 0 records.
        reply("None of the 0 records")
        // The only toggle on this screen is the OR option.
        app.onNode(isToggleable() and hasClickAction()).performClick()
        send("Why do glaciers retreat?")
        // With OR, "glaciers" alone matches, and the answer quotes the uploaded file.
        reply("From glaciers.txt: Glaciers retreat")
    }

    /** A one-message chat saved, then opened from Home's history icon of the Chat card. */
    private fun saveAndOpenFromHistory(message: String) {
        openFromHome("Chat")
        send(message)
        // The reply must end before saving, so the chat holds both messages.
        reply("Turn 1:")
        app.onNode(hasContentDescription("Save chat") and hasClickAction()).performClick()
        ui.waitForText("Chat saved")
        app.onNode(hasContentDescription("Back") and hasClickAction()).performClick()
        // The Chat card's history icon counts saved chats; 1 holds because @Before cleared earlier
        // ones.
        ui.waitFor(hasContentDescription("History (1)"))
        app.onNode(hasContentDescription("History (1)")).performClick()
        ui.waitFor(hasText("2 messages", substring = true))
        app.onNode(hasText(message) and hasClickAction()).performClick()
        ui.waitForText("Continue")
    }

    @Test
    fun savedChatIsListedOpenedAndResumed() {
        saveAndOpenFromHistory("Remember the blue whale")
        // The saved reply is shown in the history view.
        app.onNodeWithText("Read backwards: whale blue the Remember", substring = true).assertExists()
        ui.button("Continue").performClick()
        // Continue goes back to the chat with the message field ready.
        ui.waitFor(hasSetTextAction() and hasText("Message"))
        app.onNodeWithText("Read backwards: whale blue the Remember", substring = true).assertExists()
        // The resumed chat goes on in the same session: the stand-in counts a second turn.
        send("And the orca")
        reply("Turn 2:")
    }

    @Test
    fun savedChatDeletedFromItsView() {
        saveAndOpenFromHistory("Forget the red kite")
        app.onNode(hasContentDescription("Delete") and hasClickAction()).performClick()
        // Deleting the only saved chat empties the list.
        ui.waitForText("No saved chats")
    }

    @Test
    fun agentSessionMessageGetsTheAgentsReply() {
        // Agent sessions belong to a signed-in user.
        openFromHome("Chat", ui::connectAsAlice)
        // The toggle switches the chat to agent sessions.
        app.onNode(isToggleable() and hasClickAction()).performClick()
        send("Plan a trip to Bern")
        // The view model polls the session once a second on the main looper.
        reply("Turn 1:", tickMs = 500)
        // Agent replies carry this description.
        app.onNode(hasContentDescription("Agent message")).assertExists()
        send("Add a museum")
        reply("Turn 2:", tickMs = 500)
        // Agent mode turned off while a reply is awaited: the wait ends and no reply comes in.
        send("Add a lake")
        // Turned off right after sending, while the reply is still awaited.
        app.onNode(isToggleable() and hasClickAction()).performClick()
        ui.waitFor(hasSetTextAction() and hasText("Message"), tickMs = 500)
        // Three seconds cover three one-second polls, so a reply would have come in if polling had
        // gone on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        app.onNodeWithText("Turn 3:", substring = true).assertDoesNotExist()
    }

    @Test
    @Config(shadows = [MicrophoneShadow::class])
    fun recordedMessageIsTranscribedAndSent() {
        openFromHome("Chat")
        app.onNode(hasContentDescription("Record") and hasClickAction()).performClick()
        ui.waitFor(hasContentDescription("Stop recording"))
        app.onNode(hasContentDescription("Stop recording") and hasClickAction()).performClick()
        // The transcript (four words from the stand-in) lands in the field, and Send takes it.
        ui.waitFor(hasContentDescription("Send") and isEnabled())
        app.onNode(hasContentDescription("Send") and hasClickAction()).performClick()
        reply("Turn 1: you wrote 4 words")
        // Translate-only: the recording's translation shows as the answer.
        runBlocking { settings.setTranslateOnly(true) }
        app.onNode(hasContentDescription("Record") and hasClickAction()).performClick()
        ui.waitFor(hasContentDescription("Stop recording"))
        app.onNode(hasContentDescription("Stop recording") and hasClickAction()).performClick()
        ui.waitFor(hasText("[en] ", substring = true))
    }

    @Test
    @Config(shadows = [HeldSpeechShadow::class])
    fun inAudioModeRecordingStartsWhenTheSpokenReplyEnds() {
        // Audio mode with speech output: the reply is spoken, and recording should start only when
        // speaking ends.
        runBlocking { settings.setAudioMode(true); settings.setTtsEnabled(true) }
        openFromHome("Chat")
        send("Tell me about otters")
        ui.waitFor(hasText("Turn 1:", substring = true))
        // Each check idles the main looper so the app gets to call speak, for up to 15 seconds.
        app.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); HeldSpeechShadow.speaking() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A second later the utterance is still held, so recording has not started.
        app.onNode(hasContentDescription("Stop recording")).assertDoesNotExist()
        // Ends the held utterance through its progress listener.
        HeldSpeechShadow.finish()
        // The end of speech is what starts the recording.
        ui.waitFor(hasContentDescription("Stop recording"), tickMs = 200)
    }
}
