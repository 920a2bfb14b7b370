package ch.inss.aimobile.data.model

import java.util.UUID

/**
 * Metadata for a history image.
 */
data class ImageHistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val filename: String,
    val prompt: String,
    val promptId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val status: String = "COMPLETED",
    val width: Int? = null,
    val height: Int? = null,
    val templateName: String? = null,
    val steps: Int? = null,
    val seed: Long? = null
)
