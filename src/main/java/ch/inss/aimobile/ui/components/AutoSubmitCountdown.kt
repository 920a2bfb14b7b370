/*
 * Draws one frame of a countdown that the caller drives by passing new values. A row holds the
 * text and a cancel button that only calls onCancel, above a full-width progress bar; nothing here
 * counts down or stops the countdown.
 */
package ch.inss.aimobile.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

/**
 * The auto-submit countdown: [cancelText] ("Sending in 2.5 s") over a bar that empties as
 * [remaining] runs down from [total] seconds, and a cancel button. The caller runs the countdown.
 */
@Composable
fun AutoSubmitCountdown(remaining: Float, total: Float, onCancel: () -> Unit, cancelText: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        // The text takes the row's spare width, so the cancel button keeps its size at the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                cancelText,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
            TextButton(onClick = onCancel) { Text(stringResource(R.string.common_cancel)) }
        }
        // The bar shows remaining divided by total, clamped to 0..1; for example, 1.5 of 3 s fills
        // half. A total of zero or less shows an empty bar rather than dividing by it.
        LinearProgressIndicator(
            progress = { if (total > 0f) (remaining / total).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
