/*
 * Shows a one-line prompt in the secondary container colour with two text buttons, dismiss first
 * and resend second, each calling its callback directly. The banner keeps no state, so the caller
 * decides when it appears and when it goes.
 */
package ch.inss.aimobile.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

/** Strip offering to send again a message whose reply was cut off, or to drop it. */
@Composable
fun ResendMessageBanner(onResend: () -> Unit, onDismiss: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text takes the width the two buttons leave, so the buttons stay at the row's end
            // even when the text wraps.
            Text(
                stringResource(R.string.banner_resend_message),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.banner_dismiss)) }
            TextButton(onClick = onResend) { Text(stringResource(R.string.banner_resend)) }
        }
    }
}
