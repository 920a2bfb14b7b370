/*
 * Drives the Compose UI under Robolectric. Nodes are found by their visible text or label together
 * with an action. Waits poll the semantics tree while they pump the paused main looper. The
 * connect helpers fill in the login form with the GatewayStub's port and then tap Connect. They
 * return right after the tap, so callers wait for the next screen themselves, as openFromHome and
 * openSettings do.
 */
package ch.inss.aimobile.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.inss.gatewaystub.GatewayStub
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** What the UI tests do again and again: wait for a node, tap, type, connect to the stand-in. */
class UiSteps(private val app: AndroidComposeTestRule<*, *>, private val stub: GatewayStub) {

    /** [tickMs] moves the paused main looper's clock on each check, for delays and polling there. */
    fun waitFor(matcher: SemanticsMatcher, tickMs: Long = 0) = app.waitUntil(15_000) {
        // idleFor moves the looper clock on by tickMs and runs whatever falls due, so delayed
        // posts fire. idle() only runs work that is already due, so a delayed post never fires
        // while the clock stands still.
        if (tickMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs))
        else shadowOf(Looper.getMainLooper()).idle()
        // An empty match list keeps waitUntil polling. After 15 000 ms of real time it fails the
        // test with a timeout.
        app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
    fun waitForText(text: String) = waitFor(hasText(text))
    fun button(text: String) = app.onNode(hasText(text) and hasClickAction())
    /**
     * The field is found through the label text in its semantics. Clearing it first makes the new
     * value replace earlier input instead of being appended to it.
     */
    fun type(label: String, value: String) = app.onNode(hasSetTextAction() and hasText(label)).run {
        performTextClearance(); performTextInput(value)
    }

    fun connectWithToken(token: String) {
        type("Host", "127.0.0.1")
        // The port is read at call time because the stub may have been started on any free port.
        type("Port", stub.port().toString())
        type("Token", token)
        button("Connect").performClick()
    }

    /** Connects (by default with the group token), then taps [card] on Home. */
    fun openFromHome(card: String, connect: () -> Unit = { connectWithToken("team-token-1234") }) {
        connect()
        waitForText("Home")
        button(card).performClick()
    }

    /** Home's settings icon has no label: it is the button beside Disconnect. */
    fun openSettings() {
        waitForText("Home")
        app.onNode(hasClickAction() and hasAnySibling(hasContentDescription("Disconnect"))).performClick()
        waitForText("Settings")
    }

    fun scrollTo(matcher: SemanticsMatcher) = app.onNode(hasScrollAction()).performScrollToNode(matcher)

    /** alice: agent tasks, sessions, image records and history sync belong to a signed-in user. */
    fun connectAsAlice() = connectWithCredentials("alice@example.com", "alice-secret")

    fun connectWithCredentials(email: String, password: String) {
        button("Login").performClick()
        type("Host", "127.0.0.1")
        type("Port", stub.port().toString())
        type("Email", email)
        type("Password", password)
        button("Connect").performClick()
    }
}
