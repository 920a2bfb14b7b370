package ch.inss.gatewayprotocol;

/** Describes how the data payload of a frame should be interpreted. */
public enum DataType {
    TEXT((byte) 0x00),
    JSON((byte) 0x01),
    BINARY((byte) 0x02);

    private final byte value;

    DataType(byte value) { this.value = value; }

    public byte value() { return value; }

    /**
     * Maps a wire byte back to a type. Any byte outside 0x00-0x02 is rejected rather than given a
     * default.
     */
    public static DataType fromByte(byte b) throws ProtocolException {
        for (DataType d : values()) {
            if (d.value == b) return d;
        }
        throw new ProtocolException(String.format("unknown data type: 0x%02X", b & 0xFF));
    }
}
