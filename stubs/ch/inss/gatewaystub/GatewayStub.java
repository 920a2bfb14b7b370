/*
 * Stand-in for the AI gateway: a small local server that speaks the app's gateway protocol
 * (ch.inss.gatewayprotocol) on 127.0.0.1, so the app and its tests have a peer. Users, access
 * tokens, image templates and languages come from a settings file (stubs/gateway-stub.properties);
 * all other state lives in memory. The "models" behind it are the plain computations in StandIns.
 *
 * Start: GatewayStub [settings-file] [port]; -Dgateway.port and -Dgateway.keystore override the file.
 */
package ch.inss.gatewaystub;

import ch.inss.gatewayprotocol.DataType;
import ch.inss.gatewayprotocol.ErrorCode;
import ch.inss.gatewayprotocol.ErrorResponse;
import ch.inss.gatewayprotocol.Frame;
import ch.inss.gatewayprotocol.Opcode;
import ch.inss.gatewayprotocol.Param;
import ch.inss.gatewayprotocol.ParamType;
import ch.inss.gatewayprotocol.ProtocolException;
import ch.inss.gatewayprotocol.Request;
import ch.inss.gatewayprotocol.Response;
import ch.inss.gatewayprotocol.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayStub implements AutoCloseable {

    private static final long TASK_PENDING_MS = 2_000, TASK_WORK_MS = 5_000, INDEX_MS_PER_RECORD = 400;
    private static final int MAX_IMAGE_SIDE = 2048;
    /** Answered without a logged-in user. */
    private static final Set<Opcode> OPEN = EnumSet.of(Opcode.LOGIN, Opcode.REFRESH_TOKEN, Opcode.LOGOUT,
            Opcode.PING, Opcode.HEALTH, Opcode.IMG_HEALTH);
    /** A user's own data: needs a logged-in user whatever the token's scope. */
    private static final Set<Opcode> PER_USER = EnumSet.of(Opcode.GET_HISTORY, Opcode.SYNC_HISTORY,
            Opcode.SESSION_CREATE, Opcode.SESSION_MESSAGE, Opcode.SESSION_LIST, Opcode.SESSION_DETAIL,
            Opcode.SESSION_END, Opcode.AGENT_CREATE_TASK, Opcode.AGENT_LIST_TASKS, Opcode.AGENT_TASK_DETAIL,
            Opcode.AGENT_CANCEL_TASK, Opcode.AGENT_DELETE_TASK, Opcode.IMG_RECORDS, Opcode.IMG_KEEP,
            Opcode.IMG_UNKEEP);

    private record Refresh(String email, long expSeconds) {}
    private record Doc(String key, String namespace, String owner, List<String> records, long uploadedAt) {}

    private static final class UserData {
        final Map<String, JSONObject> history = new LinkedHashMap<>();
        final Map<String, JSONObject> sessions = new LinkedHashMap<>();
        final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    }

    /** What one connection has proved: token scope and capabilities, and the user if one logged in. */
    private static final class Conn {
        String scope, email, refreshToken;
        List<String> caps = List.of();
        final Map<String, Integer> turns = new HashMap<>();
    }

    private final Properties cfg;
    private final ServerSocket server;
    private final Thread acceptor;
    private final long startedAt = System.currentTimeMillis();
    private final byte[] secret = new byte[32];
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    // Guarded by this.
    private final Map<String, Refresh> refreshTokens = new HashMap<>();
    private final Map<String, UserData> users = new HashMap<>();
    private final Map<String, JSONObject> images = new LinkedHashMap<>();   // promptId -> record
    private final Map<String, byte[]> pngs = new HashMap<>();               // filename -> PNG
    private final Map<String, Doc> docs = new LinkedHashMap<>();            // namespace/filename
    private int nextId;

    private GatewayStub(Properties cfg, ServerSocket server) {
        this.cfg = cfg;
        this.server = server;
        new SecureRandom().nextBytes(secret);
        acceptor = new Thread(this::acceptLoop, "gateway-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on 127.0.0.1:port (0 = a free port); TLS with the keystore's key when one is given. */
    public static GatewayStub start(int port, Path settings, Path keystore) throws IOException, GeneralSecurityException {
        Properties cfg = load(settings);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (keystore == null) return new GatewayStub(cfg, new ServerSocket(port, 50, loopback));
        char[] password = cfg.getProperty("keystorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return new GatewayStub(cfg, tls.getServerSocketFactory().createServerSocket(port, 50, loopback));
    }

    public static void main(String[] args) throws Exception {
        Path settings = Path.of(args.length > 0 ? args[0] : "stubs/gateway-stub.properties");
        Properties cfg = load(settings);
        int port = Integer.parseInt(System.getProperty("gateway.port",
                args.length > 1 ? args[1] : cfg.getProperty("port", "9000")));
        String keystore = System.getProperty("gateway.keystore", cfg.getProperty("keystore", "")).trim();
        GatewayStub stub = start(port, settings, keystore.isEmpty() ? null : Path.of(keystore));
        System.out.println("Gateway stand-in on 127.0.0.1:" + stub.port() + (keystore.isEmpty() ? " (TCP)" : " (TLS)"));
        stub.acceptor.join();
    }

    public int port() { return server.getLocalPort(); }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : sockets) s.close();
    }

    private static Properties load(Path settings) throws IOException {
        Properties cfg = new Properties();
        try (Reader r = Files.newBufferedReader(settings)) {
            cfg.load(r);
        }
        return cfg;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "gateway-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) System.err.println("gateway stand-in: accept failed: " + e);
            }
        }
    }

    private void serve(Socket s) {
        Conn c = new Conn();
        long delayMs = Long.parseLong(cfg.getProperty("streamDelayMs", "0"));
        try (s; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            while (true) {
                Frame f = Frame.readFrame(in, 0);
                for (Response r : answer(c, f.payload())) {
                    if (r.status() == Status.STREAM_CHUNK && delayMs > 0) Thread.sleep(delayMs);
                    out.write(Frame.ofResponse(r.marshal(), f.msgId()).marshal(true));
                    out.flush();
                }
            }
        } catch (IOException | ProtocolException | InterruptedException e) {
            // The peer closed the connection or sent an unreadable frame.
        } finally {
            sockets.remove(s);
        }
    }

    private List<Response> answer(Conn c, byte[] payload) {
        try {
            if (payload.length > 0) {
                try {
                    Opcode.fromByte(payload[0]);
                } catch (ProtocolException e) {
                    throw fail(ErrorCode.UNKNOWN_COMMAND, e.getMessage());
                }
            }
            return handle(c, Request.unmarshal(payload));
        } catch (ProtocolException e) {
            return List.of(ErrorResponse.toResponse(
                    e.errorCode() != null ? e.errorCode() : ErrorCode.INVALID_PARAMS, e.getMessage()));
        } catch (Exception e) {
            return List.of(ErrorResponse.toResponse(e instanceof JSONException
                    ? ErrorCode.INVALID_PARAMS : ErrorCode.BACKEND_ERROR, String.valueOf(e.getMessage())));
        }
    }

    private synchronized List<Response> handle(Conn c, Request r) throws Exception {
        Opcode op = r.opcode();
        if (op == Opcode.AUTH) return List.of(auth(c, r));
        if (c.scope == null) throw fail(ErrorCode.AUTH_FAILED, "not authenticated: AUTH comes first");
        String cap = op == Opcode.TRANSCRIBE ? "audio"
                : op == Opcode.GEN_IMAGE || op.name().startsWith("IMG_") && op != Opcode.IMG_HEALTH ? "image"
                : op.name().startsWith("AGENT_") || op.name().startsWith("SESSION_") ? "agent" : null;
        if (cap != null && !c.caps.contains(cap)) throw fail(ErrorCode.AUTH_FAILED, "token lacks the '" + cap + "' capability");
        if (c.email == null && !OPEN.contains(op) && ("user".equals(c.scope) || PER_USER.contains(op))) {
            throw fail(ErrorCode.LOGIN_REQUIRED, op + " needs a logged-in user");
        }
        UserData u = c.email == null ? null : users.computeIfAbsent(c.email, e -> new UserData());
        String ns = c.email == null ? "public" : c.email;

        if (op.isStreaming()) {
            String msg = str(r, 0), sid = optStr(r, op == Opcode.ASK_DOCS ? 3 : 1, "");
            int turn = c.turns.merge(op + "/" + sid, 1, Integer::sum);
            return stream(op == Opcode.CHAT ? StandIns.chat(msg, turn) : op == Opcode.ASK_DEV ? StandIns.dev(msg)
                    : askDocs(ns, msg, optStr(r, 1, ""), optBool(r, 2, false)));
        }
        Response resp = switch (op) {
            case LOGIN -> {
                String email = str(r, 0);
                if (!str(r, 1).equals(cfg.getProperty("user." + email))) {
                    throw fail(ErrorCode.AUTH_FAILED, "login failed: wrong email or password");
                }
                yield json(signIn(c, email));
            }
            case REFRESH_TOKEN -> {
                Refresh rt = refreshTokens.remove(str(r, 0));
                if (rt == null || rt.expSeconds() < System.currentTimeMillis() / 1000) {
                    throw fail(ErrorCode.AUTH_FAILED, "refresh token invalid, expired or revoked");
                }
                yield json(signIn(c, rt.email()));
            }
            case LOGOUT -> {
                boolean all = optBool(r, 0, false);
                String email = c.email, current = c.refreshToken;
                int before = refreshTokens.size();
                refreshTokens.entrySet().removeIf(e -> all ? e.getValue().email().equals(email) : e.getKey().equals(current));
                c.email = null;
                c.refreshToken = null;
                yield json(new JSONObject().put("loggedOut", email == null ? "" : email)
                        .put("revoked", before - refreshTokens.size()));
            }
            case PING -> Response.text("pong " + Instant.now());
            case HEALTH -> json(new JSONArray().put(new JSONObject().put("status", "ok")
                    .put("service", "gateway stand-in")
                    .put("uptimeSeconds", (System.currentTimeMillis() - startedAt) / 1000)
                    .put("connections", sockets.size()).put("documents", docs.size())));
            case IMG_HEALTH -> json(new JSONArray().put(new JSONObject().put("status", "ok")
                    .put("renderer", "java2d stand-in").put("imagesGenerated", images.size())
                    .put("maxSide", MAX_IMAGE_SIDE)));
            case SUMMARIZE -> Response.text(StandIns.summarize(nonBlank(r, 0)));
            case SESSION_CREATE -> {
                String id = "session-" + (++nextId), now = iso(System.currentTimeMillis());
                JSONObject s = new JSONObject().put("id", id).put("title", str(r, 0)).put("status", "active")
                        .put("createdAt", now).put("updatedAt", now).put("messages", new JSONArray());
                u.sessions.put(id, s);
                if (r.params().size() > 1) converse(s, str(r, 1));
                yield json(s);
            }
            case SESSION_MESSAGE -> {
                JSONObject s = find(u.sessions, str(r, 0), "session");
                if (!"active".equals(s.getString("status"))) throw fail(ErrorCode.INVALID_PARAMS, "session has ended");
                yield json(converse(s, nonBlank(r, 1)));
            }
            case SESSION_DETAIL -> json(find(u.sessions, str(r, 0), "session"));
            case SESSION_LIST -> {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject s : u.sessions.values()) {
                    list.add(new JSONObject().put("id", s.get("id")).put("title", s.get("title"))
                            .put("status", s.get("status")).put("createdAt", s.get("createdAt"))
                            .put("updatedAt", s.get("updatedAt"))
                            .put("messageCount", s.getJSONArray("messages").length()));
                }
                yield json(newestFirst(list, optInt(r, 0, 0)));
            }
            case SESSION_END -> json(find(u.sessions, str(r, 0), "session").put("status", "ended")
                    .put("updatedAt", iso(System.currentTimeMillis())));
            case AGENT_CREATE_TASK -> {
                String id = "task-" + (++nextId), now = iso(System.currentTimeMillis());
                JSONObject t = new JSONObject().put("id", id).put("title", str(r, 0)).put("inputText", nonBlank(r, 1))
                        .put("status", "PENDING").put("priority", optInt(r, 2, 0))
                        .put("createdAt", now).put("updatedAt", now);
                if (r.params().size() > 3) t.put("clientTaskId", str(r, 3));
                u.tasks.put(id, t);
                yield json(t);
            }
            case AGENT_LIST_TASKS -> {
                for (JSONObject t : u.tasks.values()) progress(t);
                yield json(newestFirst(new ArrayList<>(u.tasks.values()), optInt(r, 0, 0)));
            }
            case AGENT_TASK_DETAIL -> json(progress(find(u.tasks, str(r, 0), "task")));
            case AGENT_CANCEL_TASK -> {
                JSONObject t = progress(find(u.tasks, str(r, 0), "task"));
                String status = t.getString("status");
                if (!status.equals("PENDING") && !status.equals("IN_PROGRESS")) {
                    throw fail(ErrorCode.INVALID_PARAMS, "task is already " + status);
                }
                yield json(t.put("status", "CANCELLED").put("updatedAt", iso(System.currentTimeMillis())));
            }
            case AGENT_DELETE_TASK -> {
                String id = str(r, 0);
                find(u.tasks, id, "task");
                u.tasks.remove(id);
                yield json(new JSONObject().put("deleted", id));
            }
            case TRANSCRIBE -> {
                byte[] audio = param(r, 1, ParamType.BINARY).data();
                if (audio.length == 0) throw fail(ErrorCode.INVALID_PARAMS, "no audio received");
                String lang = optStr(r, 2, "");
                boolean translate = optBool(r, 3, false);
                String text = StandIns.transcribe(audio);
                yield json(new JSONObject().put("text", translate ? "[en] " + text : text)
                        .put("language", translate || lang.isEmpty() ? "en" : lang)
                        .put("duration", audio.length / 32_000.0).put("file", str(r, 0)));
            }
            case TRANSLATE -> {
                String text = nonBlank(r, 0), source = str(r, 1), target = str(r, 2);
                if (target.isBlank() || target.equals("auto")) throw fail(ErrorCode.INVALID_PARAMS, "no target language");
                JSONObject o = new JSONObject().put("translatedText", "[" + target + "] " + StandIns.reverseWords(text))
                        .put("provider", "stand-in");
                if (source.isBlank() || source.equals("auto")) o.put("detectedSourceLanguage", StandIns.detectLanguage(text));
                yield json(o);
            }
            case TRANSLATE_LANGUAGES -> {
                JSONArray langs = new JSONArray();
                for (String code : list(cfg.getProperty("languages", "en"))) {
                    langs.put(new JSONObject().put("code", code)
                            .put("name", Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)));
                }
                yield json(new JSONObject().put("languages", langs));
            }
            case GEN_IMAGE -> {
                String prompt = nonBlank(r, 0), template = optStr(r, 3, "");
                String[] tpl = template.isEmpty() ? new String[]{"512x512", "20"} : template(template);
                String[] size = tpl[0].split("x");
                int w = int32(r, 1), h = int32(r, 2), steps = optInt(r, 5, 0);
                long seed = optLong(r, 4, 0);
                if (w < 0 || h < 0 || w > MAX_IMAGE_SIDE || h > MAX_IMAGE_SIDE || steps < 0) {
                    throw fail(ErrorCode.INVALID_PARAMS, "width and height go up to " + MAX_IMAGE_SIDE);
                }
                w = w > 0 ? w : Integer.parseInt(size[0]);
                h = h > 0 ? h : Integer.parseInt(size[1]);
                steps = steps > 0 ? steps : Integer.parseInt(tpl[1]);
                byte[] png = StandIns.image(prompt + "\n" + template, seed, steps, w, h);
                int n = ++nextId;
                JSONObject rec = new JSONObject().put("id", "record-" + n).put("promptId", "prompt-" + n)
                        .put("filename", "image-" + n + ".png").put("prompt", prompt).put("width", w).put("height", h)
                        .put("seed", seed).put("steps", steps).put("templateName", template).put("kept", false)
                        .put("createdAt", iso(System.currentTimeMillis()));
                if (c.email != null) rec.put("owner", c.email);
                images.put(rec.getString("promptId"), rec);
                pngs.put(rec.getString("filename"), png);
                yield Response.of(Status.SUCCESS, DataType.BINARY, png);
            }
            case IMG_STATUS -> {
                JSONObject rec = find(images, str(r, 0), "prompt");
                yield json(new JSONObject().put("promptId", rec.get("promptId")).put("status", "COMPLETED")
                        .put("filename", rec.get("filename")).put("images", new JSONArray()
                                .put(new JSONObject().put("filename", rec.get("filename")).put("type", "output"))));
            }
            case IMG_VIEW -> {
                String filename = str(r, 0);
                str(r, 1);
                byte[] png = pngs.get(filename);
                if (png == null) throw fail(ErrorCode.INVALID_PARAMS, "unknown image: " + filename);
                yield Response.of(Status.SUCCESS, DataType.BINARY, png);
            }
            case IMG_RECORDS -> {
                String kept = optStr(r, 0, "");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject rec : images.values()) {
                    if (c.email.equals(rec.optString("owner"))
                            && (kept.isEmpty() || kept.equals(String.valueOf(rec.getBoolean("kept"))))) list.add(rec);
                }
                yield json(newestFirst(list, 0));
            }
            case IMG_KEEP, IMG_UNKEEP -> {
                String id = str(r, 0);
                JSONObject rec = images.values().stream()
                        .filter(x -> x.optString("id").equals(id) && c.email.equals(x.optString("owner"))).findFirst()
                        .orElseThrow(() -> fail(ErrorCode.INVALID_PARAMS, "unknown record: " + id));
                yield json(rec.put("kept", op == Opcode.IMG_KEEP));
            }
            case LIST_TEMPLATES -> {
                JSONArray out = new JSONArray();
                for (String key : new TreeSet<>(cfg.stringPropertyNames())) {
                    if (!key.startsWith("template.")) continue;
                    String[] tpl = template(key.substring(9)), size = tpl[0].split("x");
                    out.put(new JSONObject().put("name", key.substring(9)).put("summary", tpl.length > 2 ? tpl[2] : "")
                            .put("defaultValues", new JSONObject().put("width", Integer.parseInt(size[0]))
                                    .put("height", Integer.parseInt(size[1])).put("steps", Integer.parseInt(tpl[1]))));
                }
                yield json(out);
            }
            case UPLOAD_FILE -> {
                String name = nonBlank(r, 0);
                byte[] data = param(r, 1, ParamType.BINARY).data();
                if (!optBool(r, 2, false)) {
                    yield Response.text(name + " received (" + data.length + " bytes, sha256 "
                            + HexFormat.of().formatHex(StandIns.sha256(data)).substring(0, 12) + ")");
                }
                List<String> records = StandIns.chunks(new String(data, StandardCharsets.UTF_8));
                docs.put(ns + "/" + name, new Doc(name, ns, c.email, records, System.currentTimeMillis()));
                yield Response.text(name + " (" + data.length + " bytes, " + records.size() + " records to index)");
            }
            case INGEST_STATUS -> {
                String name = str(r, 0);
                Doc d = docs.getOrDefault(ns + "/" + name, docs.get("public/" + name));
                if (d == null) throw fail(ErrorCode.INVALID_PARAMS, "unknown document: " + name);
                int n = d.records().size();
                long done = Math.min(n, (System.currentTimeMillis() - d.uploadedAt()) / INDEX_MS_PER_RECORD);
                yield Response.text(done < n ? "PROCESSING: " + done + " of " + n + " records indexed"
                        : "COMPLETED: " + n + " records indexed");
            }
            case LIST_RECORDS -> {
                JSONArray out = new JSONArray();
                for (Doc d : docs.values()) {
                    if (!d.namespace().equals("public") && !d.namespace().equals(ns)) continue;
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < d.records().size(); i++) {
                        ids.put(UUID.nameUUIDFromBytes((d.namespace() + "/" + d.key() + "#" + i)
                                .getBytes(StandardCharsets.UTF_8)).toString());
                    }
                    JSONObject meta = new JSONObject().put("type", "file");
                    if (d.owner() != null) meta.put("owner", d.owner());
                    out.put(new JSONObject().put("key", d.key()).put("namespace", d.namespace()).put("uuid", ids)
                            .put("metadata", meta.toString()));
                }
                yield json(out);
            }
            case GET_HISTORY -> {
                int limit = optInt(r, 0, 0);
                Instant after = instant(optStr(r, 1, ""));
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject s : u.history.values()) {
                    if (instant(s.optString("updatedAt")).isAfter(after)) list.add(s);
                }
                list.sort(Comparator.comparing(s -> instant(s.optString("updatedAt"))));
                yield json(newestFirst(list, limit));
            }
            case SYNC_HISTORY -> {
                String body = str(r, 0).trim();
                JSONArray sessions = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body).getJSONArray("sessions");
                int synced = 0;
                for (int i = 0; i < sessions.length(); i++) {
                    JSONObject s = sessions.getJSONObject(i);
                    if (s.optString("sessionKey").isEmpty()) continue;
                    if (s.optString("updatedAt").isEmpty()) s.put("updatedAt", iso(System.currentTimeMillis()));
                    u.history.put(s.optString("tab") + "/" + s.getString("sessionKey"), s);
                    synced++;
                }
                yield json(new JSONObject().put("synced", synced));
            }
            default -> throw fail(ErrorCode.UNKNOWN_COMMAND, "unsupported opcode " + op);
        };
        return List.of(resp);
    }

    /** AUTH with an access token (one param) or with email and password (two params). */
    private Response auth(Conn c, Request r) throws Exception {
        c.scope = null;
        c.email = null;
        c.refreshToken = null;
        JSONObject o = new JSONObject();
        if (r.params().size() >= 2) {
            String email = str(r, 0);
            if (!str(r, 1).equals(cfg.getProperty("user." + email))) {
                throw fail(ErrorCode.AUTH_FAILED, "login failed: wrong email or password");
            }
            c.scope = "user";
            c.caps = list(cfg.getProperty("userCapabilities", ""));
            o = signIn(c, email);
        } else {
            String spec = cfg.getProperty("token." + str(r, 0));
            if (spec == null) throw fail(ErrorCode.AUTH_FAILED, "invalid access token");
            String[] parts = spec.trim().split("\\s+", 2);
            c.scope = parts[0];
            c.caps = list(parts.length > 1 ? parts[1] : "");
        }
        return json(o.put("capabilities", new JSONArray(c.caps)).put("scope", c.scope)
                .put("frontendUrl", cfg.getProperty("frontendUrl", "")));
    }

    /** Makes the user the connection's user and hands out a refresh token (a signed JWT). */
    private JSONObject signIn(Conn c, String email) throws Exception {
        long now = System.currentTimeMillis() / 1000, exp = now + Long.parseLong(cfg.getProperty("refreshTtlSeconds", "2592000"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject().put("sub", email).put("iat", now).put("exp", exp)
                        .put("jti", UUID.randomUUID().toString()).toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String jwt = unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        refreshTokens.put(jwt, new Refresh(email, exp));
        c.email = email;
        c.refreshToken = jwt;
        return new JSONObject().put("email", email).put("refreshToken", jwt);
    }

    /** Adds the user's message and the agent's reply to a session. */
    private static JSONObject converse(JSONObject session, String content) throws JSONException {
        JSONArray messages = session.getJSONArray("messages");
        String now = iso(System.currentTimeMillis());
        messages.put(new JSONObject().put("role", "user").put("content", content).put("createdAt", now));
        messages.put(new JSONObject().put("role", "agent").put("content", StandIns.chat(content, messages.length() / 2 + 1))
                .put("createdAt", now));
        return session.put("updatedAt", now);
    }

    /** Moves a task from PENDING through IN_PROGRESS to COMPLETED by the time since its creation. */
    private static JSONObject progress(JSONObject t) throws JSONException {
        String status = t.getString("status");
        if (!status.equals("PENDING") && !status.equals("IN_PROGRESS")) return t;
        long created = Instant.parse(t.getString("createdAt")).toEpochMilli(), age = System.currentTimeMillis() - created;
        String next = age >= TASK_PENDING_MS + TASK_WORK_MS ? "COMPLETED" : age >= TASK_PENDING_MS ? "IN_PROGRESS" : "PENDING";
        if (next.equals(status)) return t;
        t.put("status", next).put("claimedBy", "stand-in agent")
                .put("updatedAt", iso(created + (next.equals("COMPLETED") ? TASK_PENDING_MS + TASK_WORK_MS : TASK_PENDING_MS)));
        if (next.equals("COMPLETED")) {
            String input = t.getString("inputText");
            t.put("answerText", StandIns.taskAnswer(t.getString("title"), input))
                    .put("summary", t.getString("title") + ": " + String.join(", ", StandIns.keywords(input, 3)));
        }
        return t;
    }

    /** Answers from the uploaded record that shares the most words with the question. */
    private String askDocs(String ns, String question, String filter, boolean filterOr) {
        List<String> terms = list(filter.toLowerCase()), asked = StandIns.words(question);
        String best = null, bestKey = null;
        long bestScore = 0;
        int searched = 0;
        for (Doc d : docs.values()) {
            if (!d.namespace().equals("public") && !d.namespace().equals(ns)) continue;
            for (String record : d.records()) {
                String hay = (d.key() + " " + record).toLowerCase();
                if (!terms.isEmpty() && (filterOr ? terms.stream().noneMatch(hay::contains)
                        : !terms.stream().allMatch(hay::contains))) continue;
                searched++;
                long score = asked.stream().filter(hay::contains).count();
                if (score > bestScore) {
                    bestScore = score;
                    best = record;
                    bestKey = d.key();
                }
            }
        }
        return best == null
                ? "None of the " + searched + " records searched mentions " + String.join(", ", asked) + "."
                : "From " + bestKey + ": " + best;
    }

    private static List<Response> stream(String text) throws JSONException {
        List<Response> out = new ArrayList<>();
        out.add(Response.of(Status.STREAM_START, DataType.JSON, new byte[0]));
        for (String piece : text.split("(?<=\\s)")) {
            out.add(chunk(new JSONObject().put("type", "token").put("content", piece)));
        }
        out.add(chunk(new JSONObject().put("type", "done")));
        out.add(Response.of(Status.STREAM_END, DataType.JSON, new byte[0]));
        return out;
    }

    private static Response chunk(JSONObject o) {
        return Response.of(Status.STREAM_CHUNK, DataType.JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response json(Object o) {
        return Response.json(o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONArray newestFirst(List<JSONObject> oldestFirst, int limit) {
        List<JSONObject> list = new ArrayList<>(oldestFirst);
        Collections.reverse(list);
        return new JSONArray(limit > 0 && limit < list.size() ? list.subList(0, limit) : list);
    }

    private static JSONObject find(Map<String, JSONObject> map, String id, String what) throws ProtocolException {
        JSONObject o = map.get(id);
        if (o == null) throw fail(ErrorCode.INVALID_PARAMS, "unknown " + what + ": " + id);
        return o;
    }

    /** A template's settings: "WIDTHxHEIGHT STEPS summary". */
    private String[] template(String name) throws ProtocolException {
        String spec = cfg.getProperty("template." + name);
        if (spec == null) throw fail(ErrorCode.INVALID_PARAMS, "unknown template: " + name);
        return spec.trim().split("\\s+", 3);
    }

    private static List<String> list(String commaSeparated) {
        return Arrays.stream(commaSeparated.split(",")).map(String::trim).filter(x -> !x.isEmpty()).toList();
    }

    private static String iso(long epochMs) { return Instant.ofEpochMilli(epochMs).toString(); }

    private static Instant instant(String iso) {
        try {
            return Instant.parse(iso);
        } catch (RuntimeException e) {
            return Instant.EPOCH;
        }
    }

    private static ProtocolException fail(ErrorCode code, String message) {
        return new ProtocolException(message, code);
    }

    private static Param param(Request r, int i, ParamType type) throws ProtocolException {
        if (i >= r.params().size()) throw fail(ErrorCode.INVALID_PARAMS, r.opcode() + ": parameter " + (i + 1) + " missing");
        Param p = r.params().get(i);
        if (p.type() != type) throw fail(ErrorCode.INVALID_PARAMS, r.opcode() + ": parameter " + (i + 1) + " must be " + type);
        return p;
    }

    private static String str(Request r, int i) throws ProtocolException { return param(r, i, ParamType.STRING).asString(); }

    private static String nonBlank(Request r, int i) throws ProtocolException {
        String s = str(r, i);
        if (s.isBlank()) throw fail(ErrorCode.INVALID_PARAMS, r.opcode() + ": parameter " + (i + 1) + " is empty");
        return s;
    }

    private static String optStr(Request r, int i, String def) throws ProtocolException {
        return i < r.params().size() ? str(r, i) : def;
    }

    private static int int32(Request r, int i) throws ProtocolException { return param(r, i, ParamType.INT32).asInt32(); }

    private static int optInt(Request r, int i, int def) throws ProtocolException {
        return i < r.params().size() ? int32(r, i) : def;
    }

    private static long optLong(Request r, int i, long def) throws ProtocolException {
        return i < r.params().size() ? param(r, i, ParamType.INT64).asInt64() : def;
    }

    private static boolean optBool(Request r, int i, boolean def) throws ProtocolException {
        return i < r.params().size() ? param(r, i, ParamType.BOOL).asBool() : def;
    }
}
