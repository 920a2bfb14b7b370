/*
 * Exercises GatewayConnection over a real loopback socket. Each test gets a fresh GatewayStub,
 * configured from a properties file written into a temporary folder, and a connection opened to
 * the port the stub reports. The tests check both forms of AUTH, and that failures arrive as
 * ProtocolException carrying the server's ErrorCode. They also check that a streamed CHAT arrives
 * chunk by chunk as well as in one response, and that two threads can share one connection.
 */
package ch.inss.gatewayprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.inss.gatewaystub.GatewayStub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GatewayConnection against the stand-in gateway in stubs/, started in-process on a free port. */
public class GatewayConnectionTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private GatewayStub stub;
    private GatewayConnection conn;

    @Before
    public void setUp() throws Exception {
        Path settings = tmp.newFile("gateway.properties").toPath();
        // The stub reads user.<email>=<password> for email logins and gives such users the
        // userCapabilities list. A line token.<token>=<scope> <capabilities> defines a token, so
        // group-token yields scope group with capabilities chat and image, in that order.
        Files.writeString(settings, "user.ann@example.com=ann-pw\nuserCapabilities=chat,docs\n"
                + "token.group-token=group chat,image\n");
        // Port 0 lets the system choose a free port, and a null keystore gives plain TCP, so the
        // connection must use stub.port().
        stub = GatewayStub.start(0, settings, null);
        conn = GatewayConnection.connect("127.0.0.1", stub.port(), 2000);
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
        stub.close();
    }

    @Test
    public void tokenAuthReturnsScopeAndCapabilities() throws Exception {
        JSONObject caps = new JSONObject(new String(conn.auth("group-token"), StandardCharsets.UTF_8));
        assertEquals("group", caps.getString("scope"));
        // Index 1 is image because the stub keeps the order of the comma-separated list
        // chat,image.
        assertEquals("image", caps.getJSONArray("capabilities").getString(1));
    }

    @Test
    public void wrongTokenThrowsAuthFailed() {
        ProtocolException e = assertThrows(ProtocolException.class, () -> conn.auth("no-such-token"));
        assertEquals(ErrorCode.AUTH_FAILED, e.errorCode());
    }

    @Test
    public void emailAndPasswordAuthReturnsUserAndRefreshJwt() throws Exception {
        JSONObject caps = new JSONObject(new String(conn.auth("ann@example.com", "ann-pw"), StandardCharsets.UTF_8));
        assertEquals("user", caps.getString("scope"));
        assertEquals("ann@example.com", caps.getString("email"));
        // A JWT is a header, a payload and a signature joined by dots, hence three parts.
        assertEquals(3, caps.getString("refreshToken").split("\\.").length);
    }

    @Test
    public void chatStreamIsReadToItsEnd() throws Exception {
        conn.auth("group-token");
        List<byte[]> chunks = new ArrayList<>();
        Response resp = conn.stream(Request.of(Opcode.CHAT, Param.ofString("hello streaming world")), chunks::add);

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        StringBuilder text = new StringBuilder();
        String lastType = null;
        for (byte[] c : chunks) {
            all.write(c);
            // Empty chunks still go into all, which must equal resp.data(), but they carry no JSON
            // event to parse.
            if (c.length == 0) continue;
            JSONObject event = new JSONObject(new String(c, StandardCharsets.UTF_8));
            lastType = event.getString("type");
            if (lastType.equals("token")) text.append(event.getString("content"));
        }
        assertEquals(Status.SUCCESS, resp.status());
        assertArrayEquals(all.toByteArray(), resp.data());
        // The stub sends one token event for each piece of text ending in whitespace, then a final
        // done event, so done must be the last non-empty chunk.
        assertEquals("done", lastType);
        assertTrue(text.toString(), text.toString().contains("streaming"));
        // The connection is free for the next request once the stream has ended.
        assertEquals(Status.SUCCESS, conn.send(Request.of(Opcode.PING)).status());
    }

    @Test
    public void concurrentSendsEachGetTheirOwnResponse() throws Exception {
        conn.auth("group-token");
        Callable<Void> pings = () -> {
            for (int i = 0; i < 300; i++) assertEquals(Status.SUCCESS, conn.send(Request.of(Opcode.PING)).status());
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // f.get() rethrows an assertion failure from a worker thread as an ExecutionException.
            // Without this call such failures would be lost and the test would pass.
            for (Future<Void> f : pool.invokeAll(List.of(pings, pings))) f.get();
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void loginWithWrongPasswordThrowsWithItsErrorCode() throws Exception {
        // AUTH has to come first because the stub refuses every other request before it. LOGIN
        // itself needs no logged-in user.
        conn.auth("group-token");
        ProtocolException e = assertThrows(ProtocolException.class, () -> conn.login("ann@example.com", "wrong"));
        assertEquals(ErrorCode.AUTH_FAILED, e.errorCode());
    }
}
