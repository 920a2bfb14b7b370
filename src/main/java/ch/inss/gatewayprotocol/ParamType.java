/*
 * One-byte tag written first in every marshalled Param; fromByte decodes it and rejects any byte
 * outside 0 to 4.
 */
package ch.inss.gatewayprotocol;

/** Parameter type discriminator. */
public enum ParamType {
    STRING((byte) 0),
    INT32((byte) 1),
    INT64((byte) 2),
    BINARY((byte) 3),
    BOOL((byte) 4);

    private final byte value;

    ParamType(byte value) { this.value = value; }

    public byte value() { return value; }

    public static ParamType fromByte(byte b) throws ProtocolException {
        for (var pt : values()) {
            if (pt.value == b) return pt;
        }
        throw new ProtocolException(String.format("unknown param type: 0x%02X", b & 0xFF));
    }
}
