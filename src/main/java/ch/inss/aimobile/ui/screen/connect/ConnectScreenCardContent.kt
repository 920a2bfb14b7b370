package ch.inss.aimobile.ui.screen.connect

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.ui.util.WebLinks

/**
 * Renders the connection form inside the caller's column. Every input and button is disabled while
 * isConnecting is true, so the form cannot change during an attempt. Reading each State's value
 * here makes this composable recompose when the view model updates it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ConnectScreenCardContent(
    viewModel: ConnectViewModel,
    isConnecting: Boolean,
    authModeState: State<AuthMode>,
    hostState: State<String>,
    portState: State<String>,
    tokenState: State<String>,
    emailState: State<String>,
    passwordState: State<String>,
    frontendUrlState: State<String>,
    context: Context,
    onConnected: () -> Unit,
    onScanQr: () -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            val authMode = authModeState.value
            // The index and count passed to itemShape give the first and last segments rounded
            // outer corners. Segment order follows the declaration order of AuthMode, and the
            // label is the raw enum name.
            AuthMode.entries.forEachIndexed { index, mode ->
                SegmentedButton(
                    selected = authMode == mode,
                    onClick = { viewModel.onAuthModeChanged(mode) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = AuthMode.entries.size),
                    enabled = !isConnecting
                ) {
                    Text(mode.name)
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = hostState.value,
            onValueChange = viewModel::onHostChanged,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isConnecting,
            label = { Text(stringResource(R.string.conn_host_label)) },
            placeholder = { Text("localhost") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = portState.value,
            onValueChange = viewModel::onPortChanged,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isConnecting,
            label = { Text(stringResource(R.string.conn_port_label)) },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        Spacer(modifier = Modifier.height(8.dp))
        // TOKEN shows only the masked token field. Every other mode shows email and password
        // instead.
        if (authModeState.value == AuthMode.TOKEN) {
            OutlinedTextField(
                value = tokenState.value,
                onValueChange = viewModel::onTokenChanged,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isConnecting,
                label = { Text(stringResource(R.string.conn_token_label)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
        } else {
            OutlinedTextField(
                value = emailState.value,
                onValueChange = viewModel::onEmailChanged,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isConnecting,
                label = { Text(stringResource(R.string.conn_email_label)) },
                placeholder = { Text("user@company.example") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = passwordState.value,
                onValueChange = viewModel::onPasswordChanged,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isConnecting,
                label = { Text(stringResource(R.string.conn_password_label)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            // The reset link row appears only when a URL can be derived from the frontend URL. A
            // null result hides it entirely.
            val resetUrl = WebLinks.forgotPasswordUrl(frontendUrlState.value)
            if (resetUrl != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(
                        onClick = {
                            // Failures (e.g. no app to open the link) are ignored.
                            runCatching {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resetUrl))
                                // NEW_TASK is required when startActivity is called from a
                                // non-Activity context. Without it Android throws, and runCatching
                                // would silently swallow that.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)
                            }
                        },
                        enabled = !isConnecting
                    ) {
                        Text(stringResource(R.string.conn_forgot_password))
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The weight makes the connect button take the width left over after the scan button,
            // which is sized to its content.
            Button(
                onClick = { viewModel.connect(onConnected) },
                modifier = Modifier.weight(1.0f),
                enabled = !isConnecting
            ) {
                // While connecting, the spinner replaces the icon and label. It uses the same 18dp
                // size as the icon.
                if (isConnecting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp))
                } else {
                    Icon(
                        imageVector = Icons.Default.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    // The leading space separates the label from the icon, since the row has no
                    // spacer between them.
                    Text(" " + stringResource(R.string.conn_connect))
                }
            }
            // QR scanning is offered only in TOKEN mode, matching the fields shown above.
            if (authModeState.value == AuthMode.TOKEN) {
                OutlinedButton(
                    onClick = onScanQr,
                    enabled = !isConnecting
                ) {
                    Icon(
                        imageVector = Icons.Default.QrCodeScanner,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Text(" " + stringResource(R.string.scan_qr))
                }
            }
        }
    }
}
