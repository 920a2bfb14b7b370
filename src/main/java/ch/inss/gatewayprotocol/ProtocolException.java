/*
 * Gateway protocol exception that either wraps a local cause or carries the server's error code,
 * never both: the cause constructor always leaves the code null.
 */
package ch.inss.gatewayprotocol;

/** A protocol violation, or an error answered by the server (then {@link #errorCode()} is set). */
public class ProtocolException extends Exception {

    private final ErrorCode errorCode;

    public ProtocolException(String message) {
        // The cast picks the ErrorCode constructor, since a bare null would fit both the Throwable
        // and the ErrorCode overloads.
        this(message, (ErrorCode) null);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = null;
    }

    public ProtocolException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The server's error code, or null when the fault was found on this side. */
    public ErrorCode errorCode() { return errorCode; }
}
