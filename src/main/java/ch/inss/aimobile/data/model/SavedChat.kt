/*
 * Holds one stored chat, its messages kept as a single JSON string; the id and save time are
 * filled in at creation.
 */
package ch.inss.aimobile.data.model

import java.util.UUID

data class SavedChat(
    val id: String = UUID.randomUUID().toString(),
    val sessionId: String,
    val mode: String,
    val title: String,
    val messagesJson: String,
    val savedAt: Long = System.currentTimeMillis(),
    val fromServer: Boolean = false,
)
