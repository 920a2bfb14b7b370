/*
 * Defines the error codes an error response carries. Each code has a 16-bit wire value and a
 * lowercase label; fromValue turns a decoded number back into a constant.
 */
package ch.inss.gatewayprotocol;

/** Standardized error codes for error responses. */
public enum ErrorCode {
    UNKNOWN_COMMAND(0x0001, "unknown_command"),
    INVALID_PARAMS(0x0002, "invalid_params"),
    AUTH_FAILED(0x0003, "auth_failed"),
    BACKEND_UNREACHABLE(0x0004, "backend_unreachable"),
    BACKEND_ERROR(0x0005, "backend_error"),
    RATE_LIMITED(0x0006, "rate_limited"),
    SERVER_BUSY(0x0007, "server_busy"),
    LOGIN_REQUIRED(0x0008, "login_required"),
    CONNECTION_LIMIT(0x0009, "connection_limit");

    private final int value;
    private final String label;

    ErrorCode(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int value() { return value; }

    /**
     * Scans all nine constants in order. An unmatched value such as 0x000A throws
     * ProtocolException, and the message shows the value as four hex digits.
     */
    public static ErrorCode fromValue(int v) throws ProtocolException {
        for (ErrorCode e : values()) {
            if (e.value == v) return e;
        }
        throw new ProtocolException(String.format("unknown error code: 0x%04X", v));
    }

    /**
     * Formatting a constant gives its label, for example rate_limited instead of RATE_LIMITED.
     */
    @Override
    public String toString() { return label; }
}
