package ch.inss.gatewayprotocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Error details carried in the data payload of an error response.
 * Wire format: [2 bytes error_code][2 bytes msg_len][msg_len bytes message]
 */
public final class ErrorResponse {
    private static final int HEADER_SIZE = 4; // 2 code + 2 msg_len

    private final ErrorCode code;
    private final String message;

    private ErrorResponse(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode code() { return code; }
    public String message() { return message; }

    /** Decode an ErrorResponse from a Response with Status.ERROR. */
    public static ErrorResponse unmarshal(Response resp) throws ProtocolException {
        // Only ERROR responses carry this layout, and any other status is refused.
        if (resp.status() != Status.ERROR) {
            throw new ProtocolException("not an error response (status=" + resp.status() + ")");
        }

        byte[] data = resp.rawData();
        if (data.length < HEADER_SIZE) {
            throw new ProtocolException("error data too short (" + data.length + " bytes)");
        }

        ByteBuffer buf = ByteBuffer.wrap(data);
        // ByteBuffer reads big-endian by default. The mask turns each signed short into 0..65535,
        // so 0xFFFF reads as 65535 rather than -1.
        int code = buf.getShort() & 0xFFFF;
        int msgLen = buf.getShort() & 0xFFFF;

        // msgLen comes from the wire, so this check keeps the String constructor inside the array.
        // Bytes after the message are ignored.
        if (data.length < HEADER_SIZE + msgLen) {
            throw new ProtocolException("error message truncated");
        }

        String message = new String(data, HEADER_SIZE, msgLen, StandardCharsets.UTF_8);
        // The code is validated last, so a truncated message is reported before an unknown code.
        return new ErrorResponse(ErrorCode.fromValue(code), message);
    }

    /** Encode this error as a Response value. */
    public Response marshalToResponse() {
        byte[] msgBytes = message.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[HEADER_SIZE + msgBytes.length];
        // Big-endian by hand to match unmarshal. For example, code 0x0003 with a 5-byte message
        // starts 00 03 00 05.
        data[0] = (byte) (code.value() >> 8);
        data[1] = (byte) code.value();
        data[2] = (byte) (msgBytes.length >> 8);
        data[3] = (byte) msgBytes.length;
        System.arraycopy(msgBytes, 0, data, HEADER_SIZE, msgBytes.length);
        // Error payloads are always tagged TEXT, even though they begin with binary header fields.
        return Response.error(DataType.TEXT, data);
    }

    /** Create an error Response from a code and message string. */
    public static Response toResponse(ErrorCode code, String message) {
        return new ErrorResponse(code, message).marshalToResponse();
    }
}
