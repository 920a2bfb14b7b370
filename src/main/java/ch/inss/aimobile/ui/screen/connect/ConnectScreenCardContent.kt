/*
 * Builds the connection form as Compose content: host and port fields, then either a masked token
 * field or email and password fields, depending on authMode. The field values are hoisted: they
 * arrive as parameters and every edit leaves through a callback, so this code keeps no state of
 * its own. In token mode the form adds a copy button and a QR scan button. In other modes it can
 * show a forgot-password link that opens in another app through an Intent. The main button hands
 * the connection attempt, together with onConnected, to ConnectViewModel.connect.
 */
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
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.ui.util.WebLinks

/**
 * Renders the connection form inside the caller's column. Every input and button is disabled while
 * isConnecting is true, so the form cannot change during an attempt. Each edit goes to its
 * callback, which updates the view model; the new values come back in through the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ConnectScreenCardContent(
    viewModel: ConnectViewModel,
    isConnecting: Boolean,
    authMode: AuthMode,
    host: String,
    port: String,
    token: String,
    email: String,
    password: String,
    frontendUrl: String?,
    context: Context,
    onConnected: () -> Unit,
    onScanQr: () -> Unit,
    onTypeCreds: () -> Unit,
    onAdvanced: (AuthMode) -> Unit,
    onHostChange: (String) -> Unit,
    onPortChange: (String) -> Unit,
    onTokenChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onCopyInviteCode: () -> Unit,
) {
    // The padding sits on this inner Column, so the caller's ColumnScope lays the whole form out
    // as a single padded child.
    Column(modifier = Modifier.padding(16.dp)) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The current mode and both mode callbacks go to AuthModeSegmentButtons, which decides
            // which callback each segment fires.
            AuthModeSegmentButtons(isConnecting, authMode, onAdvanced, onTypeCreds)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The placeholder only shows while host is empty. It is never sent through onHostChange,
        // so an empty host stays empty.
        OutlinedTextField(
            value = host,
            onValueChange = onHostChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isConnecting,
            label = { Text(stringResource(R.string.conn_host_label)) },
            placeholder = { Text("localhost") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The port is plain text with no keyboard type or filtering, so any characters typed reach
        // onPortChange unchanged.
        OutlinedTextField(
            value = port,
            onValueChange = onPortChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isConnecting,
            label = { Text(stringResource(R.string.conn_port_label)) },
            singleLine = true
        )
        // Together with the next spacer this makes a 16dp gap before the credential fields.
        Spacer(modifier = Modifier.height(8.dp))
        Spacer(modifier = Modifier.height(8.dp))
        // Only TOKEN shows the token field, and any other mode falls through to email and
        // password. The values of the hidden fields are not cleared here, so switching modes back
        // shows them again.
        if (authMode == AuthMode.TOKEN) {
            // PasswordVisualTransformation only changes what is drawn, so onTokenChange still
            // receives the raw text.
            OutlinedTextField(
                value = token,
                onValueChange = onTokenChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isConnecting,
                label = { Text(stringResource(R.string.conn_token_label)) },
                // Copies the invite code, the token of this form, to the clipboard.
                trailingIcon = {
                    IconButton(onClick = onCopyInviteCode) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = stringResource(R.string.cd_copy))
                    }
                },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isConnecting,
                label = { Text(stringResource(R.string.conn_email_label)) },
                placeholder = { Text("user@company.example") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isConnecting,
                label = { Text(stringResource(R.string.conn_password_label)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            // The link row is shown only when WebLinks.forgotPasswordUrl returns a non-null URL. A
            // null frontendUrl is passed to it as-is.
            val resetUrl = WebLinks.forgotPasswordUrl(frontendUrl)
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
                                // The context parameter may not be an Activity, and starting an
                                // activity from a non-Activity context without
                                // FLAG_ACTIVITY_NEW_TASK throws. runCatching swallows that failure
                                // along with any other.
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
            // The view model receives onConnected and decides when to call it. Disabling the
            // button while isConnecting is true prevents a second attempt from starting during the
            // first.
            Button(
                onClick = { viewModel.connect(onConnected) },
                modifier = Modifier.weight(1.0f),
                enabled = !isConnecting
            ) {
                // The label text is chosen from isConnecting inside ConnectButtonLabel.
                ConnectButtonLabel(isConnecting)
            }
            // QR scanning is offered only in TOKEN mode, next to the token field it fills.
            if (authMode == AuthMode.TOKEN) {
                OutlinedButton(
                    onClick = onScanQr,
                    enabled = !isConnecting
                ) {
                    Icon(
                        imageVector = Icons.Default.QrCodeScanner,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    // There is no Spacer between icon and text, so the leading space separates
                    // them.
                    Text(" " + stringResource(R.string.scan_qr))
                }
            }
        }
    }
}
