/*
 * Typed parameter that holds its value as already-encoded bytes. The factories encode Java values
 * as UTF-8 strings, big-endian integers or one-byte booleans, and the as* accessors decode them.
 * marshal prepends the type tag and a four-byte length; unmarshal reverses this at a given offset
 * and reports how many bytes it consumed, which Request.unmarshal uses to walk the params list.
 * The accessors check only the data length, never the type tag.
 */
package ch.inss.gatewayprotocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A single typed parameter within a {@link Request}.
 *
 * <p>Wire format (5 + N bytes):
 * <pre>
 * [type:1B][data_len:4B big-endian][data:NB]
 * </pre>
 * </p>
 */
public final class Param {

    /**
     * One type byte plus four length bytes.
     */
    static final int HEADER_SIZE = 5;

    private final ParamType type;
    /**
     * Never handed out directly; data() returns a copy, so the accessors offer no way to change a
     * Param after it is built.
     */
    private final byte[] data;

    private Param(ParamType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public ParamType type() { return type; }

    public byte[] data() { return Arrays.copyOf(data, data.length); }

    // ---- Factories ----------------------------------------------------------

    public static Param ofString(String s) {
        // For example, "é" encodes to two bytes, so the data length counts bytes, not characters.
        return new Param(ParamType.STRING, s.getBytes(StandardCharsets.UTF_8));
    }

    public static Param ofInt32(int v) {
        var buf = new byte[4];
        // ByteBuffer defaults to big-endian byte order: 258 becomes 00 00 01 02.
        ByteBuffer.wrap(buf).putInt(v);
        return new Param(ParamType.INT32, buf);
    }

    public static Param ofInt64(long v) {
        var buf = new byte[8];
        ByteBuffer.wrap(buf).putLong(v);
        return new Param(ParamType.INT64, buf);
    }

    public static Param ofBinary(byte[] b) {
        // Copies the input, so later changes to the caller's array do not affect the param.
        return new Param(ParamType.BINARY, Arrays.copyOf(b, b.length));
    }

    public static Param ofBool(boolean v) {
        return new Param(ParamType.BOOL, new byte[]{(byte) (v ? 1 : 0)});
    }

    // ---- Typed accessors ----------------------------------------------------

    public String asString() {
        return new String(data, StandardCharsets.UTF_8);
    }

    public int asInt32() throws ProtocolException {
        if (data.length != 4) throw new ProtocolException("int32 param needs 4 bytes, got " + data.length);
        return ByteBuffer.wrap(data).getInt();
    }

    public long asInt64() throws ProtocolException {
        if (data.length != 8) throw new ProtocolException("int64 param needs 8 bytes, got " + data.length);
        return ByteBuffer.wrap(data).getLong();
    }

    public boolean asBool() throws ProtocolException {
        if (data.length != 1) throw new ProtocolException("bool param needs 1 byte, got " + data.length);
        // Any non-zero byte reads as true, although ofBool writes only 0 or 1.
        return data[0] != 0;
    }

    // ---- Serialization ------------------------------------------------------

    /** Serializes this param into a byte array. */
    public byte[] marshal() throws ProtocolException {
        if (data.length > Frame.MAX_PAYLOAD_LEN) {
            throw new ProtocolException("param data too large (" + data.length + " bytes, max 16777215)");
        }
        var buf = new byte[HEADER_SIZE + data.length];
        buf[0] = type.value();
        // The length is written big-endian, high byte first: 300 bytes gives 00 00 01 2C.
        buf[1] = (byte) (data.length >> 24);
        buf[2] = (byte) (data.length >> 16);
        buf[3] = (byte) (data.length >> 8);
        buf[4] = (byte) data.length;
        System.arraycopy(data, 0, buf, HEADER_SIZE, data.length);
        return buf;
    }

    /** Result of unmarshalling one param plus the number of bytes consumed. */
    public static final class UnmarshalResult {
        private final Param param;
        private final int consumed;
        /**
         * The constructor is package-private, so only code in this package creates results.
         */
        UnmarshalResult(Param param, int consumed) { this.param = param; this.consumed = consumed; }
        public Param param() { return param; }
        public int consumed() { return consumed; }
    }

    /** Deserializes one param from {@code data} starting at {@code offset}. */
    public static UnmarshalResult unmarshal(byte[] data, int offset) throws ProtocolException {
        if (data.length - offset < HEADER_SIZE) {
            throw new ProtocolException("param data too short (" + (data.length - offset) + " bytes)");
        }
        ParamType type = ParamType.fromByte(data[offset]);
        // Rebuilds the big-endian length; if the top bit is set, dataLen becomes negative, and the
        // check below rejects it.
        int dataLen = ((data[offset + 1] & 0xFF) << 24)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 8)
                | (data[offset + 4] & 0xFF);

        // Compared without adding to dataLen, which may be negative or near the int maximum.
        if (dataLen < 0 || data.length - offset - HEADER_SIZE < dataLen) {
            // Example: for a 20-byte array, offset 10 and a declared length of 8, 20 − 10 − 5 = 5
            // < 8, so this reports need 13, have 10.
            throw new ProtocolException("param truncated (need " + (HEADER_SIZE + Integer.toUnsignedLong(dataLen)) + ", have " + (data.length - offset) + ")");
        }

        var paramData = new byte[dataLen];
        System.arraycopy(data, offset + HEADER_SIZE, paramData, 0, dataLen);
        // consumed counts the header plus the data, for example 5 + 8 = 13, so the caller's next
        // offset lands on the following param.
        return new UnmarshalResult(new Param(type, paramData), HEADER_SIZE + dataLen);
    }
}
