/*
 * Callback through which GatewayConnection.stream passes on each chunk's data as it arrives.
 */
package ch.inss.gatewayprotocol;

/** Callback invoked for each streaming response chunk. */
@FunctionalInterface
public interface StreamChunkHandler {
    void onChunk(byte[] chunk);
}
