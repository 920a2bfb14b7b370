/*
 * Maps each protocol operation to its one-byte wire code, a display label returned by toString,
 * and a flag marking opcodes whose replies arrive as STREAM_START, STREAM_CHUNK and STREAM_END
 * frames. Request.marshal writes value() as the first payload byte, and Request.unmarshal decodes
 * it with fromByte.
 */
package ch.inss.gatewayprotocol;

/** Request operation codes. */
public enum Opcode {
    /**
     * Only these three constants are flagged as streaming. GatewayConnection's send and stream
     * accept any opcode, so choosing the right method is left to the caller.
     */
    ASK_DOCS((byte) 0x01, "AskDocs", true),
    ASK_DEV((byte) 0x02, "AskDev", true),
    CHAT((byte) 0x03, "Chat", true),
    GEN_IMAGE((byte) 0x04, "GenImage", false),
    UPLOAD_FILE((byte) 0x05, "UploadFile", false),
    LIST_RECORDS((byte) 0x06, "ListRecords", false),
    HEALTH((byte) 0x07, "Health", false),
    IMG_HEALTH((byte) 0x08, "ImgHealth", false),
    IMG_STATUS((byte) 0x09, "ImgStatus", false),
    IMG_VIEW((byte) 0x0A, "ImgView", false),
    LIST_TEMPLATES((byte) 0x0B, "ListTemplates", false),
    LOGIN((byte) 0x0C, "Login", false),
    GET_HISTORY((byte) 0x0D, "GetHistory", false),
    SYNC_HISTORY((byte) 0x0E, "SyncHistory", false),
    TRANSCRIBE((byte) 0x0F, "Transcribe", false),
    INGEST_STATUS((byte) 0x10, "IngestStatus", false),
    AGENT_CREATE_TASK((byte) 0x11, "AgentCreateTask", false),
    AGENT_LIST_TASKS((byte) 0x12, "AgentListTasks", false),
    AGENT_TASK_DETAIL((byte) 0x13, "AgentTaskDetail", false),
    AGENT_CANCEL_TASK((byte) 0x14, "AgentCancelTask", false),
    AGENT_DELETE_TASK((byte) 0x15, "AgentDeleteTask", false),
    SUMMARIZE((byte) 0x16, "Summarize", false),
    SESSION_CREATE((byte) 0x17, "SessionCreate", false),
    SESSION_MESSAGE((byte) 0x18, "SessionMessage", false),
    SESSION_LIST((byte) 0x19, "SessionList", false),
    SESSION_DETAIL((byte) 0x1A, "SessionDetail", false),
    SESSION_END((byte) 0x1B, "SessionEnd", false),
    IMG_KEEP((byte) 0x1C, "ImgKeep", false),
    IMG_UNKEEP((byte) 0x1D, "ImgUnkeep", false),
    IMG_RECORDS((byte) 0x1E, "ImgRecords", false),
    /**
     * The code 0x1F is not assigned, so fromByte rejects it.
     */
    REFRESH_TOKEN((byte) 0x20, "RefreshToken", false),
    LOGOUT((byte) 0x21, "Logout", false),
    TRANSLATE((byte) 0x22, "Translate", false),
    TRANSLATE_LANGUAGES((byte) 0x23, "TranslateLanguages", false),
    /**
     * The casts of 0xFE and 0xFF produce negative bytes; fromByte compares signed bytes directly,
     * so these constants still match the bytes read from the wire.
     */
    PING((byte) 0xFE, "Ping", false),
    /** Authentication opcode. */
    AUTH((byte) 0xFF, "Auth", false);

    private final byte value;
    private final String label;
    private final boolean streaming;

    Opcode(byte value, String label, boolean streaming) {
        this.value = value;
        this.label = label;
        this.streaming = streaming;
    }

    public byte value() { return value; }

    /** Returns true if responses for this opcode arrive as a chunk sequence. */
    public boolean isStreaming() { return streaming; }

    /**
     * Linear scan over values(); a byte that matches no constant, such as 0x1F, throws, and the
     * message prints the code as two unsigned hex digits.
     */
    public static Opcode fromByte(byte b) throws ProtocolException {
        for (var op : values()) {
            if (op.value == b) return op;
        }
        throw new ProtocolException(String.format("unknown opcode: 0x%02X", b & 0xFF));
    }

    /**
     * Returns the label, for example "AskDocs", rather than the constant name, so the string form
     * differs from name().
     */
    @Override
    public String toString() { return label; }
}
