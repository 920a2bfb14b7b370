/*
 * Bundles an image prompt with optional size, template, seed and steps.
 */
package ch.inss.aimobile.data.model

data class PendingImageRequest(
    val prompt: String,
    val width: Int?,
    val height: Int?,
    val templateName: String?,
    val seed: Long?,
    val steps: Int?
)
