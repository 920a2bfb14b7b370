package ch.inss.aimobile.data.model

import java.io.File

/**
 * Represents a history image entry with its data.
 */
data class ImageHistoryItem(
    val imageFile: File?,
    val entry: ImageHistoryEntry,
    val isLoaded: Boolean = false  // Track if image has been loaded
)
