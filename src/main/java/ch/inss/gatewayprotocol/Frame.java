package ch.inss.gatewayprotocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

/**
 * On-wire frame.
 *
 * Header layout (8 bytes):
 *   Offset  Size    Field
 *   0       1       Magic: 0xAF
 *   1       1       Version: 0x02
 *   2       1       Flags: bit 0 = compressed (LZ4), bit 1 = response
 *   3-5     3       PayloadLen: 24-bit big-endian
 *   6-7     2       MsgID: 16-bit big-endian request/response correlation
 *
 * Payload: PayloadLen bytes, optionally LZ4 compressed (when flag bit 0 is set).
 */
public final class Frame {

    public static final byte MAGIC = (byte) 0xAF;
    public static final byte VERSION = (byte) 0x02;
    public static final byte FLAG_COMPRESSED = 0x01;
    public static final byte FLAG_RESPONSE = 0x02;
    public static final int HEADER_SIZE = 8;
    /**
     * marshal never compresses payloads shorter than this.
     */
    public static final int COMPRESSION_MIN_SZ = 64;
    /**
     * 16,777,215 is the largest value the 24-bit length field can hold.
     */
    public static final int MAX_PAYLOAD_LEN = 0xFFFFFF;

    /**
     * Resolved once and shared by all frames.
     */
    private static final LZ4Factory LZ4 = LZ4Factory.fastestInstance();

    private final byte flags;
    private final short msgId;
    private final byte[] payload;

    /**
     * Stores the array without copying. Every caller passes a fresh copy or a freshly decoded
     * buffer.
     */
    private Frame(byte flags, short msgId, byte[] payload) {
        this.flags = flags;
        this.msgId = msgId;
        this.payload = payload;
    }

    public byte flags() { return flags; }
    public short msgId() { return msgId; }
    /**
     * Returns a copy so callers cannot change the frame's bytes. The factories copy incoming
     * arrays for the same reason.
     */
    public byte[] payload() { return Arrays.copyOf(payload, payload.length); }

    public boolean isCompressed() { return (flags & FLAG_COMPRESSED) != 0; }
    public boolean isResponse() { return (flags & FLAG_RESPONSE) != 0; }

    /** Create a request frame with the given payload and request ID. */
    public static Frame ofRequest(byte[] payload, short reqId) {
        return new Frame((byte) 0x00, reqId, Arrays.copyOf(payload, payload.length));
    }

    /** Create a response frame with the given payload and request ID. */
    public static Frame ofResponse(byte[] payload, short reqId) {
        return new Frame(FLAG_RESPONSE, reqId, Arrays.copyOf(payload, payload.length));
    }

    /**
     * Serialize this frame to bytes. If {@code doCompress} is true, the payload
     * is LZ4 compressed when it is at least 64 bytes and compression reduces the size.
     */
    public byte[] marshal(boolean doCompress) throws ProtocolException {
        byte[] payloadBytes = payload;
        // The compressed bit is cleared first and set again only when compression is actually
        // used, so a stale bit never reaches the wire.
        byte effectiveFlags = (byte) (flags & ~FLAG_COMPRESSED);

        if (doCompress && payloadBytes.length >= COMPRESSION_MIN_SZ) {
            LZ4Compressor compressor = LZ4.fastCompressor();
            int maxCompLen = compressor.maxCompressedLength(payloadBytes.length);
            byte[] compressed = new byte[maxCompLen];
            int compLen = compressor.compress(payloadBytes, 0, payloadBytes.length,
                    compressed, 0, maxCompLen);
            // The compressed form is kept only if it is strictly smaller. For example, 100 bytes
            // that compress to 100 or more are sent raw.
            if (compLen > 0 && compLen < payloadBytes.length) {
                payloadBytes = Arrays.copyOf(compressed, compLen);
                effectiveFlags |= FLAG_COMPRESSED;
            }
        }

        // The limit is checked after compression because the header records the length as sent.
        if (payloadBytes.length > MAX_PAYLOAD_LEN) {
            throw new ProtocolException("payload exceeds max length (" + payloadBytes.length + ")");
        }

        byte[] buf = new byte[HEADER_SIZE + payloadBytes.length];
        buf[0] = MAGIC;
        buf[1] = VERSION;
        buf[2] = effectiveFlags;
        // The length is written as 24-bit big-endian, so 70,000 (0x011170) becomes 01 11 70.
        buf[3] = (byte) (payloadBytes.length >> 16);
        buf[4] = (byte) (payloadBytes.length >> 8);
        buf[5] = (byte) payloadBytes.length;
        buf[6] = (byte) (msgId >> 8);
        buf[7] = (byte) msgId;
        System.arraycopy(payloadBytes, 0, buf, HEADER_SIZE, payloadBytes.length);
        return buf;
    }

    /**
     * Read a complete frame from the given input stream.
     * Blocks until a full header and payload have been read.
     * If the FLAG_COMPRESSED flag is set, the payload is decompressed.
     */
    public static Frame readFrame(InputStream in, int maxPayloadLen)
            throws ProtocolException, IOException {
        // Zero or a negative value means no caller limit, and the 24-bit maximum applies instead.
        if (maxPayloadLen <= 0) {
            maxPayloadLen = MAX_PAYLOAD_LEN;
        }

        byte[] header = readExact(in, HEADER_SIZE);
        if (header[0] != MAGIC) {
            throw new ProtocolException("invalid magic byte: 0x" +
                    String.format("%02X", header[0] & 0xFF));
        }
        if (header[1] != VERSION) {
            throw new ProtocolException("unsupported version: " + (header[1] & 0xFF));
        }

        byte flags = header[2];
        int payloadLen = ((header[3] & 0xFF) << 16) |
                ((header[4] & 0xFF) << 8) |
                (header[5] & 0xFF);
        // The value is cast to a signed short, so ID 0xFFFF reads back as -1.
        short msgId = (short) (((header[6] & 0xFF) << 8) | (header[7] & 0xFF));

        // Checked before reading, so an oversized length never causes an allocation. The limit
        // covers the size as sent; decompressLZ4 bounds the decompressed output by
        // MAX_PAYLOAD_LEN.
        if (payloadLen > maxPayloadLen) {
            throw new ProtocolException("payload exceeds max length (" + payloadLen + ")");
        }

        byte[] payload;
        // A zero length skips the stream read and yields an empty payload.
        if (payloadLen > 0) {
            payload = readExact(in, payloadLen);
        } else {
            payload = new byte[0];
        }

        // The bit is cleared after decompressing, so isCompressed() describes the payload as held,
        // not as it was sent.
        if ((flags & FLAG_COMPRESSED) != 0) {
            payload = decompressLZ4(payload);
            flags &= ~FLAG_COMPRESSED;
        }

        return new Frame(flags, msgId, payload);
    }

    /** Parse a frame from a byte array. */
    public static Frame unmarshal(byte[] data) throws ProtocolException {
        // Unlike readFrame, this takes no caller limit. Bytes after header plus payload are
        // ignored.
        if (data.length < HEADER_SIZE) {
            throw new ProtocolException("data too short (" + data.length + " bytes)");
        }
        if (data[0] != MAGIC) {
            throw new ProtocolException("invalid magic byte: 0x" +
                    String.format("%02X", data[0] & 0xFF));
        }
        if (data[1] != VERSION) {
            throw new ProtocolException("unsupported version: " + (data[1] & 0xFF));
        }

        byte flags = data[2];
        int payloadLen = ((data[3] & 0xFF) << 16) |
                ((data[4] & 0xFF) << 8) |
                (data[5] & 0xFF);
        short msgId = (short) (((data[6] & 0xFF) << 8) | (data[7] & 0xFF));

        if (data.length < HEADER_SIZE + payloadLen) {
            throw new ProtocolException("data too short for payload (need " +
                    (HEADER_SIZE + payloadLen) + ", have " + data.length + ")");
        }

        byte[] payload = new byte[payloadLen];
        System.arraycopy(data, HEADER_SIZE, payload, 0, payloadLen);

        if ((flags & FLAG_COMPRESSED) != 0) {
            payload = decompressLZ4(payload);
            flags &= ~FLAG_COMPRESSED;
        }

        return new Frame(flags, msgId, payload);
    }

    // ---- Internal helpers ----

    private static byte[] readExact(InputStream in, int len) throws ProtocolException, IOException {
        // read may return fewer bytes than requested, so the loop continues until len bytes
        // arrive. Hitting end of stream earlier is an error.
        byte[] buf = new byte[len];
        int offset = 0;
        while (offset < len) {
            int n = in.read(buf, offset, len - offset);
            if (n < 0) {
                throw new ProtocolException("unexpected end of stream (read " +
                        offset + " of " + len + " bytes)");
            }
            offset += n;
        }
        return buf;
    }

    private static byte[] decompressLZ4(byte[] src) throws ProtocolException {
        // The safe decompressor never writes past dst. When dst is too small it throws, and the
        // loop retries with a larger buffer.
        LZ4SafeDecompressor decompressor = LZ4.safeDecompressor();
        // Start with 4x the compressed size; retry with doubled buffers, the last one
        // MAX_PAYLOAD_LEN, so any payload up to that size decompresses.
        int destLen = Math.min(Math.max(src.length, 1) * 4, MAX_PAYLOAD_LEN);
        // For example, 1,000 compressed bytes are tried with buffers of 4,000, 8,000, 16,000 and
        // so on, and last with MAX_PAYLOAD_LEN bytes before giving up.
        while (true) {
            try {
                byte[] dst = new byte[destLen];
                int n = decompressor.decompress(src, 0, src.length, dst, 0, destLen);
                return Arrays.copyOf(dst, n);
            } catch (LZ4Exception e) {
                if (destLen == MAX_PAYLOAD_LEN) {
                    throw new ProtocolException("lz4 decompress failed: output exceeds max payload");
                }
                destLen = Math.min(destLen * 2, MAX_PAYLOAD_LEN);
            }
        }
    }
}
