/*
 * While the text is streaming, a block cursor character is appended to it; finished text is shown
 * unchanged, in bodyMedium.
 */
package ch.inss.aimobile.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A reply's text as it arrives; a cursor marks it while [isStreaming]. */
@Composable
fun StreamingText(text: String, isStreaming: Boolean) {
    Text(if (isStreaming) "$text▍" else text, style = MaterialTheme.typography.bodyMedium)
}
