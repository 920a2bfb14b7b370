/*
 * One-byte reply status: SUCCESS and ERROR end a plain exchange, while STREAM_START, STREAM_CHUNK
 * and STREAM_END mark the frames that GatewayConnection.stream assembles.
 */
package ch.inss.gatewayprotocol;

/** Response status codes. */
public enum Status {
    SUCCESS((byte) 0x00),
    ERROR((byte) 0x01),
    STREAM_START((byte) 0x02),
    STREAM_CHUNK((byte) 0x03),
    STREAM_END((byte) 0x04);

    private final byte value;

    Status(byte value) { this.value = value; }

    public byte value() { return value; }

    public static Status fromByte(byte b) throws ProtocolException {
        for (var s : values()) {
            if (s.value == b) return s;
        }
        throw new ProtocolException(String.format("unknown status: 0x%02X", b & 0xFF));
    }
}
