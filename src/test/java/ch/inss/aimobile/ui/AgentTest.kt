package ch.inss.aimobile.ui

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ch.inss.aimobile.MainActivity
import ch.inss.aimobile.MicrophoneShadow
import ch.inss.aimobile.TestHost
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.gatewayprotocol.GatewayConnection
import ch.inss.gatewayprotocol.Opcode
import ch.inss.gatewayprotocol.Param
import ch.inss.gatewayprotocol.Request
import ch.inss.gatewaystub.GatewayStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Each job of the Agent tasks screen, from MainActivity's Home against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AgentTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started before the rule below, so the activity's first screen can reach it.
     */
    private val stub: GatewayStub = TestHost.startStub()
    init {
        TestHost.goOnline(context)
        // Dictation records audio, which needs this permission before the activity starts.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val ui = UiSteps(app, stub)

    private val settings = SettingsRepository(context, SecureStorage(context))

    /** Auto-send and translation are kept in the process-wide DataStore, where the chat screen reads them too. */
    @After fun tearDown() {
        // Both are reset to false so the next test starts from the same settings.
        runBlocking { settings.setAudioMode(false); settings.setTranscriptionTranslate(false) }
        stub.close()
    }

    /** Agent tasks belong to a signed-in user. */
    private fun openAgent() {
        ui.openFromHome("Agent", ui::connectAsAlice)
        // The empty-list text shows the screen has loaded its tasks.
        ui.waitForText("No tasks yet")
    }

    private fun submit(title: String, input: String) {
        ui.type("Title", title)
        ui.type("Description", input)
        ui.button("Submit").performClick()
    }

    @Test
    fun submittedTaskIsAnsweredWhenCompleted() {
        openAgent()
        ui.type("Title", "Lakes")
        // A task with no input is not sent.
        ui.button("Submit").assertIsNotEnabled()
        ui.type("Description", "Compare the alpine lakes. Lakes differ in depth.")
        ui.button("Submit").performClick()
        // Pending appears once the gateway has received the task.
        ui.waitForText("Pending")
        // The view model polls every 5 s on the main looper; the stand-in ends a task after 7 s.
        ui.waitFor(hasText("Completed"), tickMs = 1_000)
        // The result names the task's title in quotes; substring because the rest depends on the
        // input.
        ui.waitFor(hasText("Result for \"Lakes\": the input has", substring = true))
    }

    @Test
    fun cancelledTaskIsDeleted() {
        openAgent()
        submit("Errand", "Buy bread")
        ui.waitFor(hasContentDescription("Cancel task"))
        // The description may sit on more than one node, so the clickable one is chosen.
        app.onNode(hasContentDescription("Cancel task") and hasClickAction()).performClick()
        ui.waitForText("Cancelled")
        // A cancelled task can then be deleted, which leaves the list empty.
        app.onNode(hasContentDescription("Delete task") and hasClickAction()).performClick()
        ui.waitForText("No tasks yet")
    }

    @Test
    fun olderTasksLoadBelowWithoutScrollingBackToTheTop() {
        // Eleven tasks are created over the protocol as alice before the screen opens; use closes
        // the connection.
        GatewayConnection.connect("127.0.0.1", stub.port(), 5_000).use { conn ->
            conn.auth("alice@example.com", "alice-secret")
            repeat(11) { conn.send(Request.of(Opcode.AGENT_CREATE_TASK, Param.ofString("Old $it"), Param.ofString("Input $it"))) }
        }
        // The list takes the height the open form leaves, room for some of the tasks.
        ui.openFromHome("Agent", ui::connectAsAlice)
        // Old 10, the last one created, shows first; Old 0 is waited for only after Load more.
        ui.waitForText("Old 10")
        ui.scrollTo(hasText("Load more"))
        ui.button("Load more").performClick()
        ui.waitFor(hasText("Old 0"), tickMs = 100)
        // A second of main-looper time lets the list settle before the check that Old 0 is on
        // screen and not scrolled away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.onNodeWithText("Old 0").assertIsDisplayed()
    }

    /** The network as NetworkMonitor hears of it; the gateway connection stays open meanwhile. */
    private fun network(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val active = cm.activeNetwork!!
        // Online restores the INTERNET capability; offline replaces the capabilities with an empty
        // set.
        if (online) TestHost.goOnline(context)
        else shadowOf(cm).setNetworkCapabilities(active, ShadowNetworkCapabilities.newInstance())
        // Every registered callback is told of the same active network by hand, as NetworkMonitor
        // would hear of a change from the system.
        shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(active) else it.onLost(active) }
    }

    @Test
    fun taskMadeOfflineIsSentWhenTheNetworkReturns() {
        openAgent()
        network(online = false)
        submit("Offline", "Written on the train")
        // Queued marks a task kept on the device while offline.
        ui.waitForText("Queued")
        network(online = true)
        // PENDING is the gateway's status for the task it received.
        ui.waitForText("Pending")
    }

    /** The stand-in's transcript of four words, as English text ("[en] ...") when [translated]. */
    private fun fourWords(translated: Boolean) = SemanticsMatcher("four words") {
        // Null when the node has no editable text; the comparison below is then false, so an empty
        // node never matches.
        val text = it.config.getOrNull(SemanticsProperties.EditableText)?.text
        // "[en] a b c d" matches translated = true and "a b c d" matches false; both need exactly
        // four words once the prefix is dropped.
        text?.startsWith("[en] ") == translated && text.removePrefix("[en] ").split(" ").size == 4
    }

    @Test
    @Config(shadows = [MicrophoneShadow::class])
    fun dictatedInputIsTranscribedAndSentAfterTheCountdown() {
        // Set before dictating so the transcript arrives translated.
        runBlocking { settings.setTranscriptionTranslate(true) }
        dictate()
        // The stand-in's transcript, translated as the setting asks, fills the input, and an
        // empty title gets a number.
        ui.waitFor(fourWords(translated = true))
        // Task 01 is the number an empty title gets for the first task.
        ui.waitFor(hasText("Task 01"))
        ui.waitFor(hasText("Submitting in", substring = true))
        ui.waitFor(hasText("Pending"), tickMs = 500)
    }

    @Test
    @Config(shadows = [MicrophoneShadow::class])
    fun submitDuringTheCountdownSendsTheTaskOnce() {
        dictate()
        ui.waitFor(fourWords(translated = false))
        ui.waitFor(hasText("Submitting in", substring = true))
        // Submitting by hand during the countdown must stop the automatic submit.
        ui.button("Submit").performClick()
        ui.waitFor(hasText("Pending"))
        // The countdown's time passes and no second, empty task follows.
        app.mainClock.advanceTimeBy(5_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        ui.waitFor(hasText("Pending"))
        // Neither state of a newly added task appears, so only one task was sent.
        app.onNode(hasText("Waiting") or hasText("Queued")).assertDoesNotExist()
    }

    /** Audio mode on, then a recording whose transcript fills the input and starts the countdown. */
    private fun dictate() {
        openAgent()
        // Opens the speech settings, where audio mode is the one toggleable node.
        app.onNode(hasText("Speech to text") and hasClickAction()).performClick()
        app.onNode(isToggleable()).performClick()
        ui.button("Close").performClick()
        // Recording starts, and the Stop recording icon confirms it.
        app.onNode(hasContentDescription("Record") and hasClickAction()).performClick()
        ui.waitFor(hasContentDescription("Stop recording"))
        // The screen starts the countdown when it has drawn the transcribing state (a spinner) and
        // then the idle one: the stand-in (its requests are synchronized on it) answers only after.
        synchronized(stub) {
            app.onNode(hasContentDescription("Stop recording") and hasClickAction()).performClick()
            // The indeterminate progress indicator is the transcribing state; the stub's answer
            // stays blocked until it is seen.
            ui.waitFor(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        }
    }
}
