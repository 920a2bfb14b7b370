/*
 * Maps each ReconnectState to one line of text and a colour. Idle returns before anything is
 * composed, so the banner takes no space. Reconnecting adds its attempt number, for example "(3)",
 * while WaitingForNetwork and Failed use fixed strings. Only Failed uses the disconnected colour
 * and adds a retry button wired to onRetry; the other states use the warning colour.
 */
package ch.inss.aimobile.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.ui.theme.StatusDisconnected
import ch.inss.aimobile.ui.theme.StatusWarning

/**
 * Strip above a screen's content while the gateway connection is being recovered: reconnecting
 * (with the attempt number), waiting for a network, or failed with a retry button. Nothing is
 * shown while [reconnectState] is Idle.
 */
@Composable
fun ConnectionStatusBanner(reconnectState: ReconnectState, onRetry: () -> Unit) {
    // The when is used as a value and has no else branch, so any new ReconnectState case must be
    // handled here before this compiles.
    val text = when (reconnectState) {
        ReconnectState.Idle -> return
        is ReconnectState.Reconnecting ->
            stringResource(R.string.banner_reconnecting) + " (${reconnectState.attempt})"
        ReconnectState.WaitingForNetwork -> stringResource(R.string.banner_offline)
        ReconnectState.Failed -> stringResource(R.string.banner_connection_lost)
    }
    val failed = reconnectState == ReconnectState.Failed
    // Content is black on both status colours whatever the theme, and the retry button's colours
    // are set to match.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = if (failed) StatusDisconnected else StatusWarning,
        contentColor = Color.Black,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            if (failed) {
                TextButton(
                    onClick = onRetry,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.Black),
                ) { Text(stringResource(R.string.banner_retry)) }
            }
        }
    }
}
