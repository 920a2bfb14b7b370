package ch.inss.aimobile.ui.screen.connect

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * One lazy-list item holding a full-width card in the theme's surface colour. All form state and
 * callbacks are passed straight on to ConnectScreenCardContent.
 */
@Composable
internal fun BriniumConnectForm(
    isConnecting: Boolean,
    authMode: AuthMode,
    onTypeCreds: () -> Unit,
    onAdvanced: (AuthMode) -> Unit,
    host: String,
    port: String,
    onHostChange: (String) -> Unit,
    onPortChange: (String) -> Unit,
    email: String,
    password: String,
    token: String,
    frontendUrl: String?,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTokenChange: (String) -> Unit,
    onScanQr: () -> Unit,
    onCopyInviteCode: () -> Unit,
    onConnected: () -> Unit,
    viewModel: ConnectViewModel,
) {
    val cardModifier = Modifier.fillMaxWidth()
    // Only the container colour is set. Content and disabled colours stay at the card
    // defaults.
    val cardColors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    // Shape, elevation and border stay at the card defaults.
    Card(modifier = cardModifier, colors = cardColors) {
        ConnectScreenCardContent(
            viewModel, isConnecting, authMode, host, port, token, email, password, frontendUrl,
            LocalContext.current, onConnected, onScanQr,
            onTypeCreds, onAdvanced, onHostChange, onPortChange, onTokenChange, onEmailChange,
            onPasswordChange, onCopyInviteCode,
        )
    }
}
