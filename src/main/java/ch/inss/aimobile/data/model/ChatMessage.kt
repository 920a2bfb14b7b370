/*
 * Holds one chat message. Unless passed in, id is a fresh random UUID and timestamp is the
 * creation time in epoch milliseconds, so messages with identical content still get distinct ids.
 */
package ch.inss.aimobile.data.model

import java.util.UUID

data class ChatMessage(
    val role: String,  // "user", "assistant", or "system"
    val content: String,
    val id: String = UUID.randomUUID().toString(),
    val isStreaming: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val isError: Boolean = false,
    val isAgent: Boolean = false
) {
    companion object {
        const val ROLE_USER = "user"
        const val ROLE_ASSISTANT = "assistant"
        const val ROLE_SYSTEM = "system"
    }
}
