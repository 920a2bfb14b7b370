/*
 * Renders the body of the home status card and picks one of two layouts by isConnected. While
 * disconnected, it turns the observed connection state into a label and shows a full-width button
 * that hands control back to the caller. While connected, it passes the health status,
 * capabilities and idle label to systemStatusDisplay and shows the returned icon, tint and label
 * in a row that navigates when tapped. All three State values are read during composition, so a
 * change to any of them recomposes the card.
 */
package ch.inss.aimobile.ui.screen.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ch.inss.aimobile.R
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.ui.theme.StatusDisconnected

/**
 * Content of the status card on the home screen: the connection state with a
 * button while disconnected, or the system status row that opens the health details.
 * This is an extension on ColumnScope, so it can only be invoked inside a Column.
 */
@Composable
internal fun ColumnScope.HomeCardContent(
    isConnected: Boolean,
    onDisconnected: () -> Unit,
    idleLabel: String,
    onNavigateHealthDetail: () -> Unit,
    connectionState: State<ConnectionState>,
    healthStatus: State<HealthStatus>,
    caps: State<List<String>>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            stringResource(R.string.home_status_section),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        // The layout depends only on isConnected. connectionState only picks the label inside the
        // disconnected branch.
        if (!isConnected) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the status text next to it carries
                // the meaning.
                Icon(
                    Icons.Default.Error,
                    null,
                    Modifier.size(14.dp),
                    tint = StatusDisconnected,
                )
                Spacer(Modifier.width(8.dp))
                // For example, CONNECTING shows the connecting label and ERROR shows the error
                // label. Any other value falls back to the disconnected label.
                val statusText = when (connectionState.value) {
                    ConnectionState.CONNECTING -> stringResource(R.string.home_status_connecting)
                    ConnectionState.ERROR -> stringResource(R.string.home_status_error)
                    else -> stringResource(R.string.home_status_disconnected)
                }
                Text(
                    text = statusText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = onDisconnected, modifier = Modifier.fillMaxWidth()) {
                disconnectButtonContent()
            }
        } else {
            // The destructuring takes the icon, the tint and the label in that order, so the
            // result of systemStatusDisplay must provide these three components in this sequence.
            val (statusIcon, statusColor, statusLabel) =
                systemStatusDisplay(healthStatus.value, caps.value, idleLabel)
            // clickable comes before padding, so the tap target includes the 4dp vertical padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateHealthDetail)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(statusIcon, null, Modifier.size(16.dp), tint = statusColor)
                Spacer(Modifier.width(8.dp))
                // weight(1f) makes the label fill the remaining width, which pushes the arrow to
                // the trailing edge.
                Text(
                    text = statusLabel,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The arrow has a content description because it is the only cue for the row's
                // action. The auto-mirrored icon flips in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    stringResource(R.string.home_view_details_cd),
                    Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Label of the button that leads back to the connect screen while disconnected. */
@Composable
private fun disconnectButtonContent() {
    // The label is resolved through stringResource, so it follows the current locale.
    Text(stringResource(R.string.home_return_to_connect))
}
