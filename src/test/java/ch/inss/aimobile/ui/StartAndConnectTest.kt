/*
 * Covers the paths from start-up to Home: group token, user token followed by login, email
 * credentials, saved profiles, and the errors along the way. Every test runs MainActivity against
 * a local GatewayStub, with profiles from earlier tests deleted first. The QR tests replace the
 * activity's content with AppNavigation and a controller they hold. They then play the scanner's
 * part by leaving the invite JSON in the previous entry's SavedStateHandle and popping back to
 * Connect. The changed-password test restarts the stub on the same port with a different
 * properties file, so the saved profile reaches a gateway that rejects the old password.
 */
package ch.inss.aimobile.ui

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import android.content.ClipboardManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ch.inss.aimobile.MainActivity
import ch.inss.aimobile.TestHost
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.repository.ProfileRepository
import ch.inss.aimobile.navigation.AppNavigation
import ch.inss.aimobile.ui.theme.AIMobileTheme
import ch.inss.gatewaystub.GatewayStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job of the start and the Connect and Login screens, from MainActivity through the navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class StartAndConnectTest {
    private val stub: GatewayStub = TestHost.startStub()
    /**
     * Runs after the stub starts and before the rule launches MainActivity.
     */
    init { TestHost.goOnline(ApplicationProvider.getApplicationContext()) }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = stub.close()

    /** DataStore keeps one instance per process, so profiles saved by an earlier test go first. */
    @Before fun forgetEarlierProfiles() = runBlocking {
        val profiles = ProfileRepository(app.activity.applicationContext, SecureStorage(app.activity.applicationContext))
        // first() takes the current list of profiles, and each one is deleted by id.
        profiles.profiles.first().forEach { profiles.deleteProfile(it.id) }
    }

    /**
     * app is declared above, so it is already set when this initializer runs.
     */
    private val ui = UiSteps(app, stub)

    private fun signIn(email: String, password: String) {
        ui.type("Email", email)
        ui.type("Password", password)
        ui.button("Sign in").performClick()
    }

    @Test
    fun groupTokenConnectReachesHome() {
        // A group token needs no account, so Connect leads straight to Home.
        ui.connectWithToken("team-token-1234")
        ui.waitForText("Home")
        app.onNodeWithText("Ask Docs").assertExists()
    }

    @Test
    fun userTokenConnectAsksForLoginThenReachesHome() {
        ui.connectWithToken("personal-token-5678")
        ui.waitForText("Sign in to your account")
        signIn("alice@example.com", "wrong")
        // Matched by substring because only the "Invalid" part of the message is fixed.
        ui.waitFor(hasText("Invalid", substring = true))
        signIn("alice@example.com", "alice-secret")
        ui.waitForText("Home")
    }

    @Test
    fun credentialsConnectReachesHome() {
        ui.connectWithCredentials("bob@example.com", "bob-secret")
        ui.waitForText("Home")
    }

    @Test
    fun savedProfileConnectsWithOneTap() {
        ui.connectWithCredentials("alice@example.com", "alice-secret")
        disconnectFromHome()
        // The earlier successful connection saved a profile, shown as a card labelled email @
        // host.
        ui.waitFor(profileCard)
        app.onNode(profileCard).performClick()
        ui.waitForText("Home")
    }

    @Test
    fun wrongTokenShowsAnErrorThatCanBeDismissed() {
        ui.connectWithToken("no-such-token")
        // The error is dismissed through its Cancel icon.
        val dismiss = hasContentDescription("Cancel") and hasClickAction()
        ui.waitFor(dismiss)
        app.onNode(dismiss).performClick()
        app.waitUntil(5_000) { app.onAllNodes(dismiss).fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("New connection").assertExists()
    }

    /** Replaces MainActivity's content by the same navigation, keeping hold of its controller. */
    private fun scan(invite: String) {
        lateinit var nav: NavHostController
        // setContent replaces MainActivity's content; nav is assigned during composition, so it is
        // read only after the screen has appeared.
        app.runOnUiThread { app.activity.setContent { AIMobileTheme { nav = rememberNavController(); AppNavigation(nav) } } }
        ui.waitForText("New connection")
        app.runOnUiThread { nav.navigate("qr_scan") }
        app.waitForIdle()
        // What QrScanRoute does with a decoded code.
        app.runOnUiThread { nav.previousBackStackEntry!!.savedStateHandle["scanned_invite_json"] = invite; nav.popBackStack() }
        // The invite's host appears in the form.
        ui.waitForText("127.0.0.1")
    }

    private fun invite(tls: Boolean) =
        """{"v":1,"name":"Lab","method":"tcp","address":"127.0.0.1:${stub.port()}","port":${stub.port()},"token":"team-token-1234","tls":$tls}"""

    @Test
    fun scannedInviteIsAppliedAndConnects() {
        scan(invite(tls = false))
        ui.button("Connect").performClick()
        ui.waitForText("Home")
    }

    @Test
    fun downgradeDialogRefusedKeepsTheAppOnConnect() {
        scan(invite(tls = true))
        ui.button("Connect").performClick()
        // An invite that asks for TLS brings up the No encryption dialog before connecting.
        ui.waitForText("No encryption")
        ui.button("Cancel").performClick()
        app.waitUntil(5_000) { app.onAllNodes(hasText("No encryption")).fetchSemanticsNodes().isEmpty() }
        app.onNodeWithText("New connection").assertExists()
        app.onNodeWithText("Home").assertDoesNotExist()
        // An edited host detaches the form from the invite: no TLS is expected of it any more.
        ui.type("Host", "127.0.0.1")
        ui.button("Connect").performClick()
        ui.waitForText("Home")
    }

    private fun disconnectFromHome() {
        ui.waitForText("Home")
        app.onNode(hasContentDescription("Disconnect") and hasClickAction()).performClick()
        ui.waitForText("New connection")
    }

    /**
     * Card label in email @ host form; the click action picks the card itself and not a nested
     * text node.
     */
    private val profileCard = hasText("alice@example.com @ 127.0.0.1") and hasClickAction()

    @Test
    fun forgottenPasswordIsNoLongerUsedAndDeletedProfileGoes() {
        ui.connectWithCredentials("alice@example.com", "alice-secret")
        disconnectFromHome()
        ui.waitFor(profileCard)
        app.onNode(hasContentDescription("Forget password") and hasClickAction()).performClick()
        ui.button("Forget").performClick()
        // Waits until the confirmation dialog has closed.
        ui.waitFor(hasText("Forget password?").not())
        // Without a stored password the card only fills the form.
        app.onNode(profileCard).performClick()
        app.waitForIdle()
        // The stored email is put into the form instead of connecting.
        app.onNode(hasSetTextAction() and hasText("alice@example.com")).assertExists()
        app.onNodeWithText("Home").assertDoesNotExist()

        app.onNode(hasContentDescription("Delete profile") and hasClickAction()).performClick()
        // Idles the main looper on each poll so the deletion reaches the list.
        app.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); app.onAllNodes(profileCard).fetchSemanticsNodes().isEmpty() }
    }

    /** A dialog holding a text field settles only on a screen 320dp wide (ANDROID-BUILD.md). */
    @Test
    @Config(qualifiers = "w320dp-h1400dp")
    fun changedPasswordIsAskedForAndRetryReachesHome() {
        ui.connectWithCredentials("alice@example.com", "alice-secret")
        disconnectFromHome()
        ui.waitFor(profileCard)
        val port = stub.port()
        stub.close()
        // Reusing the port lets the saved profile reach the new stub, which is configured with the
        // changed password; use closes it afterwards.
        TestHost.startStub(port, "src/test/resources/gateway-stub-password-changed.properties").use {
            app.onNode(profileCard).performClick()
            ui.waitForText("Password changed")
            // Retry stays disabled until a new password is typed.
            ui.button("Retry").assertIsNotEnabled()
            ui.type("New password", "alice-renewed")
            ui.button("Retry").performClick()
            ui.waitForText("Home")
        }
    }

    @Test
    fun inviteCodeIsCopied() {
        // Works on the Connect form alone, without connecting first.
        ui.type("Token", "team-token-1234")
        app.onNode(hasContentDescription("Copy") and hasClickAction()).performClick()
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("team-token-1234", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun downgradeDialogAcceptedConnects() {
        scan(invite(tls = true))
        ui.button("Connect").performClick()
        ui.waitForText("No encryption")
        // Accepting the dialog connects without TLS.
        ui.button("Connect anyway").performClick()
        ui.waitForText("Home")
    }
}
