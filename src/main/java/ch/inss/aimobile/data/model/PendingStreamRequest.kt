/*
 * Carries a mode and text with an optional filter and filterOr flag.
 */
package ch.inss.aimobile.data.model

data class PendingStreamRequest(
    val mode: String,
    val text: String,
    val filter: String?,
    val filterOr: Boolean?
)
