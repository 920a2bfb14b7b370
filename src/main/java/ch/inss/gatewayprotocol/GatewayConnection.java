/*
 * Client for a framed request/response protocol over one socket, optionally wrapped in TLS. The
 * shorter connect overloads all call the five-argument form, which opens the socket, sets the read
 * timeout and passes the socket to the private constructor. Each send or stream call takes the
 * next message ID, marshals the Request, wraps it in a Frame, writes it, and reads reply frames
 * under the input-stream lock, checking every reply ID against the one sent. The auth and login
 * helpers sit on top of send and turn ERROR replies into ProtocolException. stream also gathers
 * chunk frames into one Response through appendChunk.
 */
package ch.inss.gatewayprotocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Persistent TCP or TLS connection to a Gateway server.
 *
 * <p>Each request frame carries a message ID that the response frame must echo;
 * a mismatch raises a {@link ProtocolException}. A request is written and its response read
 * under the input stream's lock, so concurrent callers never read each other's responses.</p>
 *
 * <pre>{@code
 * // Plain TCP
 * GatewayConnection conn = GatewayConnection.connect("127.0.0.1", 8443, 5000);
 *
 * // TLS (accepts all certificates)
 * GatewayConnection conn = GatewayConnection.connect("127.0.0.1", 8443, 5000, 30000, true);
 *
 * byte[] data = conn.auth(token);
 * Response resp = conn.send(Request.of(Opcode.ASK_DOCS, Param.ofString("What is AI?")));
 * String answer = new String(resp.data(), StandardCharsets.UTF_8);
 * conn.close();
 * }</pre>
 */
public class GatewayConnection implements AutoCloseable {

    /**
     * Read timeout used by the shorter connect overloads; after 30 s with no incoming bytes, a
     * blocking read fails with a SocketTimeoutException.
     */
    private static final int DEFAULT_READ_TIMEOUT_MS = 30_000;
    /** Safety limit on total assembled stream response size: 16 MiB. */
    private static final int MAX_ASSEMBLED_BYTES = 16 * 1024 * 1024;

    /**
     * Source of message IDs; it starts at 0, so the first request carries ID 1. It is shared by
     * send and stream and is atomic, so threads calling at the same time never draw the same value
     * before it wraps.
     */
    private final AtomicInteger msgIdCounter = new AtomicInteger(0);
    private final Socket socket;
    /**
     * Its monitor is also the lock that serializes whole request/response exchanges. One buffered
     * instance serves every read, so bytes buffered past one reply stay available for the next.
     */
    private final BufferedInputStream in;
    /**
     * Its monitor guards writes and is always taken while the input lock is already held, so locks
     * are always taken in the order in, then out.
     */
    private final OutputStream out;

    /**
     * Takes ownership of the socket; close() closes it, and closing a socket also ends both of its
     * streams.
     */
    private GatewayConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in     = new BufferedInputStream(socket.getInputStream());
        this.out    = socket.getOutputStream();
    }

    /** Connects to a Gateway server over plain TCP. */
    public static GatewayConnection connect(String host, int port, int timeoutMs) throws IOException {
        // Delegates with the 30 s default read timeout and no TLS.
        return connect(host, port, timeoutMs, DEFAULT_READ_TIMEOUT_MS, false);
    }

    /**
     * Connects to a Gateway server over plain TCP with an explicit read timeout.
     *
     * @param readTimeoutMs SO_TIMEOUT in milliseconds; 0 means no timeout
     */
    public static GatewayConnection connect(String host, int port, int timeoutMs, int readTimeoutMs)
            throws IOException {
        return connect(host, port, timeoutMs, readTimeoutMs, false);
    }

    /**
     * Connects to a Gateway server over plain TCP or TLS.
     *
     * <p>When {@code useTls} is {@code true} the client performs a TLS handshake and
     * accepts <em>all</em> certificates (including self-signed ones).</p>
     *
     * @param timeoutMs     connect timeout in milliseconds
     * @param readTimeoutMs SO_TIMEOUT in milliseconds; 0 means no timeout
     * @param useTls        {@code true} to establish a TLS connection
     */
    public static GatewayConnection connect(String host, int port,
                                             int timeoutMs, int readTimeoutMs,
                                             boolean useTls) throws IOException {
        // TLS path: a plain socket is connected first and the SSL socket is layered over it; the
        // plain path further down runs only when useTls is false.
        if (useTls) {
            try {
                // Trust manager that accepts every certificate — suitable for self-signed
                // gateways on private networks.  Do NOT use for public internet connections.
                TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    @Override public void checkClientTrusted(X509Certificate[] certs, String t) {}
                    @Override public void checkServerTrusted(X509Certificate[] certs, String t) {}
                }};

                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, trustAll, new SecureRandom());
                SSLSocketFactory factory = ssl.getSocketFactory();

                // The raw socket is connected first because only Socket.connect takes a connect
                // timeout; SSLSocketFactory.createSocket(host, port) has no timeout parameter.
                Socket plain = new Socket();
                plain.connect(new InetSocketAddress(host, port), timeoutMs);

                // With autoClose set to true, closing the SSL socket also closes the plain socket
                // beneath it, so close() only has to close the one socket.
                SSLSocket sslSocket = (SSLSocket) factory.createSocket(plain, host, port, true);
                sslSocket.setSoTimeout(readTimeoutMs);
                // The handshake runs here so that certificate or protocol failures are raised from
                // connect and do not appear first on the next send.
                sslSocket.startHandshake();
                return new GatewayConnection(sslSocket);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("TLS connection failed: " + e.getMessage(), e);
            }
        }
        // Plain path: connect with the connect timeout, then set SO_TIMEOUT, which governs every
        // later blocking read in send and stream.
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(readTimeoutMs);
        return new GatewayConnection(socket);
    }

    /**
     * Probes whether a TLS handshake succeeds against {@code (host, port)}.
     *
     * <p>Accepts all certificates (including self-signed), matching
     * {@link #connect(String, int, int, int, boolean) connect(...useTls=true)} so the
     * probe answers "would this TLS connect succeed?".  {@code timeoutMs} is used both
     * as the connect timeout and as the read timeout during the handshake.</p>
     *
     * @return {@code true} iff the TLS handshake completed; {@code false} on any I/O,
     *         SSL, or timeout error
     */
    public static boolean probeTls(String host, int port, int timeoutMs) {
        // Declared outside the try so that the failure path can close whatever socket was already
        // opened.
        Socket plain = null;
        try {
            TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                @Override public void checkClientTrusted(X509Certificate[] certs, String t) {}
                @Override public void checkServerTrusted(X509Certificate[] certs, String t) {}
            }};
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trustAll, new SecureRandom());
            SSLSocketFactory factory = ssl.getSocketFactory();

            plain = new Socket();
            plain.connect(new InetSocketAddress(host, port), timeoutMs);
            plain.setSoTimeout(timeoutMs);

            SSLSocket sslSocket = (SSLSocket) factory.createSocket(plain, host, port, true);
            sslSocket.setSoTimeout(timeoutMs);
            sslSocket.startHandshake();
            // Closing the SSL socket also closes the plain socket, through autoClose.
            sslSocket.close();
            return true;
        } catch (Exception e) {
            if (plain != null) {
                try { plain.close(); } catch (IOException ignored) {}
            }
            return false;
        }
    }

    /**
     * Authenticates with a token and returns the raw response data.
     *
     * @throws ProtocolException if the server answers with an error
     */
    public byte[] auth(String token) throws ProtocolException, IOException {
        // Sends one string param with the AUTH opcode. An ERROR reply is decoded by ErrorResponse
        // and rethrown with its code, and the message text has the form "[code] message".
        Response resp = send(Request.of(Opcode.AUTH, Param.ofString(token)));
        if (resp.status() == Status.ERROR) {
            ErrorResponse err = ErrorResponse.unmarshal(resp);
            throw new ProtocolException("[" + err.code() + "] " + err.message(), err.code());
        }
        return resp.data();
    }

    /**
     * Authenticates the connection with email and password.
     *
     * @throws ProtocolException if the server answers with an error
     */
    public byte[] auth(String email, String password) throws ProtocolException, IOException {
        // Same AUTH opcode as the token overload, but sent with two string params instead of one.
        Response resp = send(Request.of(Opcode.AUTH, Param.ofString(email), Param.ofString(password)));
        if (resp.status() == Status.ERROR) {
            ErrorResponse err = ErrorResponse.unmarshal(resp);
            throw new ProtocolException("[" + err.code() + "] " + err.message(), err.code());
        }
        return resp.data();
    }

    /**
     * Logs in with email and password. Returns the raw response data.
     *
     * @throws ProtocolException if the server answers with an error
     */
    public byte[] login(String email, String password) throws ProtocolException, IOException {
        // Same as the two-param auth except that it uses the LOGIN opcode.
        Response resp = send(Request.of(Opcode.LOGIN, Param.ofString(email), Param.ofString(password)));
        if (resp.status() == Status.ERROR) {
            ErrorResponse err = ErrorResponse.unmarshal(resp);
            throw new ProtocolException("[" + err.code() + "] " + err.message(), err.code());
        }
        return resp.data();
    }

    /**
     * Sends a single-response request and returns the {@link Response}.
     *
     * @throws ProtocolException if the response message ID does not match the request
     */
    public Response send(Request req) throws ProtocolException, IOException {
        // The ID is drawn before any lock is taken, so IDs follow the order of calls rather than
        // the order of writes; the reply check below needs only this one value.
        short msgId = nextMsgId();

        // Marshalling happens outside the lock, so size errors from Request.marshal surface before
        // anything is written.
        byte[] payload = req.marshal();
        byte[] frameData = Frame.ofRequest(payload, msgId).marshal(false);

        Frame respFrame;
        // The input lock covers both the write and the read, so another thread cannot send its
        // request until this reply has been read; each caller therefore reads its own reply.
        synchronized (in) {
            synchronized (out) {
                out.write(frameData);
                out.flush();
            }
            respFrame = Frame.readFrame(in, 0);
        }

        // A different ID means the reply belongs to another exchange. By this point the frame has
        // already been consumed and the locks released.
        if (respFrame.msgId() != msgId) {
            throw new ProtocolException(
                "message ID mismatch: sent " + toUnsigned(msgId)
                + ", got " + toUnsigned(respFrame.msgId()));
        }

        // Only the payload is parsed; a reply with status ERROR is returned here, not thrown as it
        // is in auth and login.
        return Response.unmarshal(respFrame.payload());
    }

    /**
     * Sends a streaming request (AskDocs, AskDev, Chat) and assembles all chunks.
     * {@code onChunk} is called for each streaming chunk.
     * Returns the assembled response (status SUCCESS) or the error response.
     *
     * @throws ProtocolException if the assembled payload exceeds MAX_ASSEMBLED_BYTES
     */
    public Response stream(Request req, StreamChunkHandler onChunk)
            throws ProtocolException, IOException {
        short msgId = nextMsgId();

        byte[] payload = req.marshal();
        byte[] frameData = Frame.ofRequest(payload, msgId).marshal(false);

        // Stays TEXT if the server never sends STREAM_START; otherwise the data type of that first
        // frame labels the assembled result.
        DataType headerDt = DataType.TEXT;
        ByteArrayOutputStream assembled = new ByteArrayOutputStream();
        // Running total kept as a long and passed through appendChunk, which returns the new
        // value; the sum is compared to 16,777,216 without any risk of int overflow.
        long assembledSize = 0;

        // The whole read loop runs under the input lock, so no other exchange can start until this
        // stream ends or fails.
        synchronized (in) {
            synchronized (out) {
                out.write(frameData);
                out.flush();
            }
            // Reads frames until STREAM_END, SUCCESS or ERROR arrives; an exception from reading
            // or from the size limit leaves the loop and releases the locks.
            while (true) {
                Frame respFrame = Frame.readFrame(in, 0);

                // Every frame of the stream must echo the request's ID, not just the first one.
                if (respFrame.msgId() != msgId) {
                    throw new ProtocolException(
                        "message ID mismatch: sent " + toUnsigned(msgId)
                        + ", got " + toUnsigned(respFrame.msgId()));
                }

                Response resp = Response.unmarshal(respFrame.payload());

                switch (resp.status()) {
                    // STREAM_START may carry data, which counts as the first chunk.
                    case STREAM_START -> {
                        headerDt = resp.dataType();
                        assembledSize = appendChunk(assembled, resp, onChunk, assembledSize);
                    }
                    case STREAM_CHUNK -> assembledSize = appendChunk(assembled, resp, onChunk, assembledSize);
                    // The final frame's data is appended and passed to onChunk like any other
                    // chunk before the result is built; for example, chunks "Hel", "lo" and ""
                    // assemble to "Hello", returned with status SUCCESS.
                    case STREAM_END -> {
                        appendChunk(assembled, resp, onChunk, assembledSize);
                        return Response.of(Status.SUCCESS, headerDt, assembled.toByteArray());
                    }
                    // An ERROR or SUCCESS frame ends the stream and is returned exactly as
                    // received; bytes assembled from earlier chunks are not included.
                    case ERROR -> { return resp; }
                    case SUCCESS -> { return resp; }
                    default -> throw new ProtocolException("unexpected status: " + resp.status());
                }
            }
        }
    }

    /** Returns true if this connection is still open. */
    public boolean isOpen() {
        // Reflects only local socket state: it is true after a successful connect until close() is
        // called, and a peer that has disconnected is not noticed until a read or write fails.
        return !socket.isClosed() && socket.isConnected();
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also closes in and out, and a thread blocked reading in send or
        // stream then fails with an IOException.
        socket.close();
    }

    // ---- Private helpers ----------------------------------------------------

    private static long appendChunk(ByteArrayOutputStream assembled,
                                     Response resp,
                                     StreamChunkHandler onChunk,
                                     long currentSize)
            throws ProtocolException {
        // resp.data() returns a fresh copy, so the same array can go both to the buffer and to the
        // handler.
        byte[] d = resp.data();
        long newSize = currentSize + d.length;
        // Checked before writing, so a chunk that would cross the limit is neither assembled nor
        // passed to onChunk. For example, a total of 16,700,000 plus a 100,000-byte chunk gives
        // 16,800,000, which exceeds 16,777,216 and throws.
        if (newSize > MAX_ASSEMBLED_BYTES) {
            throw new ProtocolException(
                "assembled stream exceeds maximum size (" + MAX_ASSEMBLED_BYTES + " bytes)");
        }
        // Written before the callback runs, so a handler that modifies the array cannot change the
        // assembled bytes.
        assembled.write(d, 0, d.length);
        // The handler is optional and is skipped when null. It runs on the reading thread while
        // the input lock is held, so other threads' requests wait until it returns.
        if (onChunk != null) onChunk.onChunk(d);
        return newSize;
    }

    /**
     * Counter value 1 gives ID 1; 40000 gives the short -25536, which toUnsigned prints as 40000;
     * 65536 masks to 0. The mask keeps the sequence continuous even when the int counter
     * overflows, because the values on either side of that overflow end in 0xFFFF and 0x0000.
     */
    private short nextMsgId() {
        return (short) (msgIdCounter.incrementAndGet() & 0xFFFF);
    }

    /**
     * Used only in error text, so that IDs above 32767 print in the range 0–65535 rather than as
     * negative numbers.
     */
    private static int toUnsigned(short s) {
        return Short.toUnsignedInt(s);
    }
}
