/*
 * Reply payload made of a status byte, a data-type byte and length-prefixed data.
 * GatewayConnection parses each reply frame's payload with unmarshal, checks the status to decide
 * whether to return, throw or keep reading a stream, and builds the final stream result with of.
 * The factories copy caller arrays, and marshal writes the same layout that unmarshal reads.
 */
package ch.inss.gatewayprotocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A response payload within a {@link Frame}.
 *
 * <p>Wire format (6 + N bytes):
 * <pre>
 * [status:1B][data_type:1B][data_length:4B big-endian][data:NB]
 * </pre>
 * </p>
 */
public final class Response {

    /**
     * Status byte, data-type byte and four length bytes.
     */
    private static final int HEADER_SIZE = 6;

    private final Status status;
    private final DataType dataType;
    private final byte[] data;

    private Response(Status status, DataType dataType, byte[] data) {
        this.status = status;
        this.dataType = dataType;
        this.data = data;
    }

    public Status status() { return status; }

    public DataType dataType() { return dataType; }

    /**
     * Returns a new copy on every call; GatewayConnection.appendChunk relies on this when it hands
     * the same array to both the buffer and the handler.
     */
    public byte[] data() { return Arrays.copyOf(data, data.length); }

    /** Internal accessor that avoids a defensive copy. */
    byte[] rawData() { return data; }

    // ---- Factories ----------------------------------------------------------

    /** Creates a success {@link Response} with text data. */
    public static Response text(String text) {
        // No copy is needed, since getBytes already produces a fresh array.
        return new Response(Status.SUCCESS, DataType.TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Creates a success {@link Response} with JSON-encoded data. */
    public static Response json(byte[] json) {
        return new Response(Status.SUCCESS, DataType.JSON, Arrays.copyOf(json, json.length));
    }

    /** Creates an error {@link Response}. */
    public static Response error(DataType dataType, byte[] data) {
        return new Response(Status.ERROR, dataType, Arrays.copyOf(data, data.length));
    }

    /** Creates a {@link Response} with an explicit status, data type, and raw bytes. */
    public static Response of(Status status, DataType dataType, byte[] data) {
        return new Response(status, dataType, Arrays.copyOf(data, data.length));
    }

    // ---- Serialization ------------------------------------------------------

    /** Serializes this response to bytes. */
    public byte[] marshal() {
        var buf = new byte[HEADER_SIZE + data.length];
        buf[0] = status.value();
        buf[1] = dataType.value();
        // Big-endian length, the same layout Param uses: 1024 bytes gives 00 00 04 00.
        buf[2] = (byte) (data.length >> 24);
        buf[3] = (byte) (data.length >> 16);
        buf[4] = (byte) (data.length >> 8);
        buf[5] = (byte) data.length;
        System.arraycopy(data, 0, buf, HEADER_SIZE, data.length);
        return buf;
    }

    /** Deserializes a Response from bytes. */
    public static Response unmarshal(byte[] data) throws ProtocolException {
        // The status and type bytes are decoded before the length, so an unknown value in either
        // throws from fromByte.
        if (data.length < HEADER_SIZE) {
            throw new ProtocolException("response too short (" + data.length + " bytes)");
        }
        Status status = Status.fromByte(data[0]);
        DataType dataType = DataType.fromByte(data[1]);
        int dataLen = ((data[2] & 0xFF) << 24)
                | ((data[3] & 0xFF) << 16)
                | ((data[4] & 0xFF) << 8)
                | (data[5] & 0xFF);

        // Compared without adding to dataLen, which may be negative or near the int maximum.
        if (dataLen < 0 || data.length - HEADER_SIZE < dataLen) {
            // Example: a 6-byte array that declares 4 data bytes reports need 10, have 6.
            throw new ProtocolException(
                "response truncated (need " + (HEADER_SIZE + Integer.toUnsignedLong(dataLen)) + ", have " + data.length + ")");
        }

        var respData = new byte[dataLen];
        // Copies exactly dataLen bytes starting at offset 6; any bytes after them are not part of
        // the response.
        System.arraycopy(data, HEADER_SIZE, respData, 0, dataLen);
        return new Response(status, dataType, respData);
    }
}
