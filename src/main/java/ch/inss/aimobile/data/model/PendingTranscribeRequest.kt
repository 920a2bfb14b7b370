/*
 * Pairs a filename and raw audio bytes with an optional language and a translate flag.
 */
package ch.inss.aimobile.data.model

data class PendingTranscribeRequest(
    val filename: String,
    val audioData: ByteArray,
    val language: String? = null,
    val translate: Boolean = false
)
