/*
 * Request payload: an opcode byte, a one-byte param count, and the marshalled params back to back.
 * GatewayConnection marshals it and wraps the bytes in a Frame; unmarshal rebuilds it by stepping
 * through the params, using the consumed count returned by Param.unmarshal.
 */
package ch.inss.gatewayprotocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A request payload within a {@link Frame}.
 *
 * <p>Wire format:
 * <pre>
 * [opcode:1B][param_count:1B][params...]
 * </pre>
 * </p>
 */
public final class Request {

    private static final int HEADER_SIZE = 2;

    private final Opcode opcode;
    private final List<Param> params;

    private Request(Opcode opcode, List<Param> params) {
        this.opcode = opcode;
        // A read-only view over the list passed in; when it comes from of(), that list is backed
        // by the varargs array rather than copied.
        this.params = Collections.unmodifiableList(params);
    }

    public Opcode opcode() { return opcode; }

    public List<Param> params() { return params; }

    /** Creates a new {@link Request} from an opcode and optional params. */
    public static Request of(Opcode opcode, Param... params) {
        return new Request(opcode, Arrays.asList(params));
    }

    /** Serializes to bytes — can be wrapped into a {@link Frame} via {@link Frame#ofRequest}. */
    public byte[] marshal() throws ProtocolException {
        // The count must fit in one unsigned byte; 255 is written as 0xFF, and unmarshal masks it
        // back to 255.
        if (params.size() > 255) {
            throw new ProtocolException("too many params (" + params.size() + ", max 255)");
        }
        var out = new ByteArrayOutputStream();
        out.write(opcode.value());
        out.write((byte) params.size());
        for (int i = 0; i < params.size(); i++) {
            try {
                byte[] paramBytes = params.get(i).marshal();
                out.write(paramBytes, 0, paramBytes.length);
            } catch (ProtocolException e) {
                // Prefixes the index of the failing param, for example "param 2: param data too
                // large ...".
                throw new ProtocolException("param " + i + ": " + e.getMessage(), e);
            }
        }
        return out.toByteArray();
    }

    /** Deserializes a Request from bytes (opcode + params). */
    public static Request unmarshal(byte[] data) throws ProtocolException {
        if (data.length < HEADER_SIZE) {
            throw new ProtocolException("request too short (" + data.length + " bytes)");
        }
        Opcode opcode = Opcode.fromByte(data[0]);
        // Masked so that counts from 128 to 255 are not read as negative.
        int paramCount = data[1] & 0xFF;

        int offset = HEADER_SIZE;
        var paramList = new Param[paramCount];
        for (int i = 0; i < paramCount; i++) {
            var result = Param.unmarshal(data, offset);
            paramList[i] = result.param();
            // Moves past the param's header and data; a truncated param throws from
            // Param.unmarshal. Bytes left after the last declared param are not examined.
            offset += result.consumed();
        }
        return new Request(opcode, Arrays.asList(paramList));
    }
}
