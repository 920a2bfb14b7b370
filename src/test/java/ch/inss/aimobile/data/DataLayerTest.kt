package ch.inss.aimobile.data

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import ch.inss.aimobile.TestHost
import ch.inss.aimobile.data.model.ConnectionProfile
import ch.inss.aimobile.data.model.SavedChat
import ch.inss.aimobile.data.preferences.SecureStorage
import ch.inss.aimobile.data.preferences.chatHistoryDataStore
import ch.inss.aimobile.data.repository.AuthState
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.data.repository.GatewayRepository
import ch.inss.aimobile.data.repository.ImageHistoryRepository
import ch.inss.aimobile.data.repository.ProfileRepository
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.data.util.DateUtils
import ch.inss.aimobile.data.util.NetworkMonitor
import ch.inss.gatewaystub.GatewayStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing background job from cancelling the others; every repository
     * gets this scope for its background work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var stub: GatewayStub
    private lateinit var storage: SecureStorage
    private lateinit var repo: GatewayRepository

    @Before
    fun setUp() {
        // Online first, so the NetworkMonitor built in newRepository starts with internet.
        TestHost.goOnline(context)
        stub = TestHost.startStub()
        storage = SecureStorage(context)
        repo = newRepository()
    }

    @After
    fun tearDown() {
        // Cancelling first stops the repositories' background work, such as reconnect attempts,
        // before the stub goes away.
        scope.cancel()
        stub.close()
    }

    /**
     * Each repository is new but shares storage, so tokens saved by one login reach later
     * repositories.
     */
    private fun newRepository() = GatewayRepository(scope, storage, NetworkMonitor(context))

    @Test
    fun connectByTokenAndByCredentials() = runBlocking {
        val caps = repo.connect("127.0.0.1", stub.port(), "team-token-1234").getOrThrow()
        assertTrue("chat" in caps)
        assertEquals(ConnectionState.CONNECTED, repo.connectionState.value)
        assertEquals("group", repo.tokenScope.value)
        // connected can follow connectionState with a delay, so the test suspends until it turns
        // true instead of reading its current value.
        assertTrue(repo.connected.first { it })

        // A second repository leaves repo's group-scope session as it is.
        val user = newRepository()
        user.connectWithCredentials("127.0.0.1", stub.port(), "alice@example.com", "alice-secret", useTls = false).getOrThrow()
        assertEquals("user", user.tokenScope.value)
        assertEquals("alice@example.com", user.userEmail.value)
        assertEquals(AuthState.LoggedIn, user.authState.value)
        // The credentials login leaves a refresh token in the shared storage.
        assertNotNull(storage.getRefreshToken())

        // An unknown token yields a failed Result instead of an exception.
        val wrong = newRepository().connect("127.0.0.1", stub.port(), "no-such-token")
        assertTrue(wrong.isFailure)
    }

    @Test
    fun chatStreamIsCollectedToItsEnd() = runBlocking {
        repo.connect("127.0.0.1", stub.port(), "team-token-1234").getOrThrow()
        // The timeout keeps a stream that never ends from hanging the test.
        val events = withTimeout(10_000) { repo.chat("tell me about otters").toList() }
            .joinToString("").split("}{").size
        assertTrue(events > 2)
        val text = repo.chat("otters").toList().joinToString("")
        // The text doubles as the failure message; the reply echoes the prompt and its last event
        // holds "done".
        assertTrue(text, text.contains("otters") && text.contains("\"done\""))
        // Collecting the flow to its end resets the streaming flag.
        assertFalse(repo.isStreaming.value)
    }

    @Test
    fun loginRequiredRefreshesOnceAndSucceeds() = runBlocking {
        // A user's login leaves a refresh token in storage; a user-scope token needs a login.
        newRepository().connectWithCredentials("127.0.0.1", stub.port(), "bob@example.com", "bob-secret", useTls = false).getOrThrow()
        // A personal token is user-scoped, but connecting with it does not log in, so the auth
        // state stays Idle.
        repo.connect("127.0.0.1", stub.port(), "personal-token-5678").getOrThrow()
        assertEquals(AuthState.Idle, repo.authState.value)

        // History needs a logged-in user: the repository logs in with the refresh token left by
        // bob's login, and the request then succeeds.
        val history = repo.getHistory(10, "")
        // On failure the assertion shows the exception's message.
        assertTrue(history.exceptionOrNull()?.message, history.isSuccess)
        assertEquals(AuthState.LoggedIn, repo.authState.value)
    }

    @Test
    fun reconnectLoopRestoresADroppedConnection() = runBlocking {
        repo.connect("127.0.0.1", stub.port(), "team-token-1234").getOrThrow()
        val port = stub.port()
        // Closing the stub drops the open connection under the repository.
        stub.close()

        // Nothing but the reconnect loop can bring the connection back: the test calls nothing.
        assertTrue(repo.health().isFailure)
        assertTrue(repo.connectionState.value != ConnectionState.CONNECTED)
        // The same port as before, so the loop can find the stub again; startStub retries while
        // that port is still held.
        stub = TestHost.startStub(port)
        // Up to 15 seconds for the loop to reconnect on its own; a timeout leaves null, and the
        // assertion then prints the reconnect state.
        val restored = withTimeoutOrNull(15_000) { repo.connectionState.first { it == ConnectionState.CONNECTED } }
        assertNotNull("reconnect state ${repo.reconnectState.value}", restored)
        // After the reconnect succeeds, the loop must settle back to Idle.
        assertEquals(ReconnectState.Idle, withTimeout(5_000) { repo.reconnectState.first { it == ReconnectState.Idle } })
        assertTrue(repo.health().isSuccess)
    }

    @Test
    fun chatHistoryIsStoredCompressedAndSyncedThroughTheGateway() = runBlocking {
        val history = ChatHistoryRepository(context)
        history.clearMode("chat") // DataStore is one per process: other tests' chats may still be in it.
        // 400 repeats make 2,400 characters of highly repetitive text.
        val long = "otter ".repeat(400)
        val messages = JSONArray().put(JSONObject().put("id", "m1").put("role", "user").put("content", long).put("timestamp", 1_700_000_000_000))
        val chat = SavedChat(sessionId = "chat-20261215-1", mode = "chat", title = "Otters", messagesJson = messages.toString())
        history.save(chat)
        assertEquals(chat, history.getById(chat.id))
        // single() holds because clearMode left only this chat; its value is read raw from the
        // DataStore.
        val stored = context.chatHistoryDataStore.data.first().asMap().values.single().toString()
        // The raw value lacks the repeated words, so the content is not stored as plain text.
        assertFalse(stored.contains("otter otter"))

        // Without a user the gateway refuses the push, and the chat stays local.
        repo.connect("127.0.0.1", stub.port(), "team-token-1234").getOrThrow()
        // A group-token connection has no user, so the push counts 0 chats.
        assertEquals(0, history.syncWithServer(repo))
        assertFalse(history.getById(chat.id)!!.fromServer)

        val user = newRepository()
        user.connectWithCredentials("127.0.0.1", stub.port(), "alice@example.com", "alice-secret", useTls = false).getOrThrow()
        // With alice logged in, the one local chat is pushed.
        assertEquals(1, history.syncWithServer(user))
        history.clearMode("chat")
        // After the local copy is cleared, a full pull restores the chat from the server, marked
        // fromServer and with its 2,400 characters intact.
        assertEquals(1, history.pullFromServer(user, fullSync = true))
        val pulled = history.entries.first().single { it.mode == "chat" }
        assertEquals("chat-20261215-1", pulled.sessionId)
        assertTrue(pulled.fromServer)
        assertEquals(long, JSONArray(pulled.messagesJson).getJSONObject(0).getString("content"))

        // Another device's image and chat sessions, saved before a newer local-only chat.
        val otherAt = System.currentTimeMillis() + 10_000
        // Sessions are sent raw, as another device would sync them: one image-generation tab and
        // one chat tab.
        user.syncHistory(JSONObject().put("sessions", JSONArray()
            .put(session("imageGeneration", "img-1", otherAt, JSONObject().put("prompt", "A heron").put("filename", "heron.png")))
            .put(session("ask", "chat-other", otherAt, JSONObject().put("role", "user").put("content", "From the tablet")))).toString()).getOrThrow()
        // Saved 60 seconds after the other device's sessions and never pushed.
        history.save(SavedChat(sessionId = "chat-local", mode = "chat", title = "Local", messagesJson = "[]", savedAt = otherAt + 60_000))
        // Cleared first so single() sees only the pulled image.
        val images = ImageHistoryRepository(context).apply { clear() }
        // The image session goes to the image repository, and the pull reports 1.
        assertEquals(1, history.pullFromServer(user, imageHistoryRepository = images))
        assertEquals("A heron", images.entries.first().single().prompt)

        // A full sync of 50 older sessions trims the oldest chats, not the newer local-only one.
        val old = JSONArray()
        // 50 sessions one second apart, from 1_600_000_000_000 to 1_600_000_049_000, all older
        // than the local chat.
        repeat(50) { old.put(session("ask", "old-$it", 1_600_000_000_000 + it * 1_000L, JSONObject().put("role", "user").put("content", "Old $it"))) }
        user.syncHistory(JSONObject().put("sessions", old).toString()).getOrThrow()
        history.pullFromServer(user, fullSync = true)
        assertNotNull(history.entries.first().find { it.sessionId == "chat-local" })
    }

    /**
     * Builds one synced session in the shape syncHistory sends: tab, key, ISO-8601 update time and
     * a single entry.
     */
    private fun session(tab: String, key: String, at: Long, entry: JSONObject) = JSONObject().put("tab", tab)
        .put("sessionKey", key).put("updatedAt", DateUtils.toIso8601(at)).put("entries", JSONArray().put(entry))

    @Test
    fun networkStaysOnlineWhileAnotherNetworkRemains() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val monitor = NetworkMonitor(context)
        val wifi = cm.activeNetwork!!
        // Both the active Wi-Fi network and a second network with id 2 are announced to every
        // registered callback, the monitor's included.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifi); it.onAvailable(ShadowNetwork.newInstance(2)) }
        // Wi-Fi goes while the active network is not yet the cellular one.
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance())
        shadowOf(cm).networkCallbacks.forEach { it.onLost(wifi) }
        // The monitor stays online because network 2 is still available.
        assertTrue(monitor.isOnline.value)
    }

    @Test
    fun forgottenProfilePasswordIsAskedForAgain() = runBlocking {
        val profiles = ProfileRepository(context, storage)
        // The token is empty because this profile signs in with email and password.
        val profile = ConnectionProfile(id = "p1", name = "Home", host = "127.0.0.1", port = stub.port(), token = "",
            email = "alice@example.com", authMethod = "credentials")
        profiles.saveCredentialProfile(profile, "alice-secret")
        assertTrue(profiles.hasProfilePassword("p1"))
        // Without an encrypted store (none here) the password is not written in plain text.
        assertFalse(context.getSharedPreferences("secure_prefs_fallback", 0).all.containsValue("alice-secret"))
        // Forgetting removes only the password; the profile and its name stay.
        profiles.forgetProfilePassword("p1")
        assertFalse(profiles.hasProfilePassword("p1"))
        assertEquals("Home", profiles.profiles.first().single { it.id == "p1" }.name)
    }
}
