/*
 * Sign-in screen that reads every piece of its state from LoginViewModel flows and sends every
 * edit and action back to it. The email and password fields write through updateEmail and
 * updatePassword and show whatever the flows then report. login receives onLoginSuccess and
 * decides when to call it. isLoading disables every input and every action except Back, and turns
 * a spinner on in the sign-in button. The transport label and the reset link appear only when
 * their values are known.
 */
package ch.inss.aimobile.ui.screen.login

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ch.inss.aimobile.R
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.ui.util.WebLinks

/**
 * Sign-in over the open gateway connection. A successful sign-in calls onLoginSuccess; Skip goes
 * on with the session the connection already holds (onSessionRestored); Back disconnects and
 * returns to the connect screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onSessionRestored: () -> Unit,
    onBackToConnect: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel(),
) {
    // Each flow is collected as Compose state, so any view-model change recomposes the screen with
    // the new value.
    val email by viewModel.email.collectAsState()
    val password by viewModel.password.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val transportLabel by viewModel.transportLabel.collectAsState()
    val frontendUrl by viewModel.frontendUrl.collectAsState()
    val context = LocalContext.current
    // Kept in the composable, not the view model, and held with remember rather than
    // rememberSaveable. It therefore goes back to hidden after a configuration change or when the
    // screen is recreated.
    var showPassword by remember { mutableStateOf(false) }

    // Back calls disconnect before onBackToConnect, so the connect screen opens with the
    // connection already closed. In the body, consumeWindowInsets stops imePadding from adding
    // insets the Scaffold padding already applied, and the scroll keeps the fields reachable above
    // the keyboard.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.login_title)) },
                navigationIcon = {
                    IconButton(onClick = {
                        viewModel.disconnect()
                        onBackToConnect()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.login_back_cd))
                    }
                },
                actions = {
                    TextButton(onClick = onSessionRestored, enabled = !isLoading) {
                        // Skip goes straight to onSessionRestored without any view-model call. It
                        // is disabled while a sign-in is running.
                        Text(stringResource(R.string.login_skip))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.login_subtitle), style = MaterialTheme.typography.titleMedium)
            // The transport is named only while the connection is up.
            val label = transportLabel
            // transportLabel is a delegated property, which cannot be smart-cast, so the local
            // copy is what the null check and the text use.
            if (connectionState == ConnectionState.CONNECTED && label != null) {
                Text(
                    stringResource(R.string.login_connected_via, label),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Every keystroke goes to updateEmail, and the field shows only what the email flow
            // returns afterwards.
            OutlinedTextField(
                value = email,
                onValueChange = viewModel::updateEmail,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text(stringResource(R.string.connect_field_email)) },
                singleLine = true,
            )
            // The visibility toggle changes only how the text is drawn. The stored password is the
            // same either way.
            OutlinedTextField(
                value = password,
                onValueChange = viewModel::updatePassword,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                label = { Text(stringResource(R.string.connect_field_password)) },
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    IconButton(onClick = { showPassword = !showPassword }) {
                        // The icon shows the action the press will take: VisibilityOff while the
                        // password is visible, Visibility while it is masked.
                        Icon(
                            if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                            contentDescription = stringResource(R.string.login_show_password_cd),
                        )
                    }
                },
                singleLine = true,
            )
            // Same reset link as on the connect form; hidden when no frontend URL is known.
            val resetUrl = WebLinks.forgotPasswordUrl(frontendUrl)
            if (resetUrl != null) {
                TextButton(
                    onClick = {
                        runCatching {
                            // runCatching swallows any failure here, such as no app able to open
                            // the link or a malformed URI, so a tap can silently do nothing.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resetUrl))
                            // NEW_TASK lets startActivity work even when LocalContext is not an
                            // Activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }
                    },
                    enabled = !isLoading,
                ) {
                    Text(stringResource(R.string.connect_forgot_password))
                }
            }
            // The error text appears only while the view model's error is non-null.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is disabled during a sign-in, so login cannot be started twice at once
            // from here.
            Button(
                onClick = { viewModel.login(onLoginSuccess) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
            ) {
                // The spinner is added in front of the label, which stays visible while loading.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(stringResource(R.string.login_button))
            }
        }
    }
}
