/*
 * Renders the connect screen as one scrolling list: status cards, the last successful profile, the
 * connect form and the other saved profiles. All of it is driven by state flows collected from
 * ConnectViewModel, and user actions go back to it as ViewModel calls. Tapping a saved credentials
 * profile that has a cached password connects at once; any other tap copies the profile into the
 * form. Three dialogs can sit over the list. The forget-password dialog follows the local
 * profileToForgetPassword state, while the stale-password and downgrade dialogs follow ViewModel
 * flows. Reading passwordStateVersion here makes the screen recompose whenever that flow emits, so
 * the password lookups made during composition run again.
 */
package ch.inss.aimobile.ui.screen.connect

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ch.inss.aimobile.R
import ch.inss.aimobile.data.model.ConnectionProfile
import ch.inss.aimobile.data.repository.ConnectionState

/**
 * onConnected is never called straight from this screen: it is handed to the ViewModel as the
 * success callback of each connect path. onScanQr is only forwarded to the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScreen(
    onConnected: () -> Unit,
    onScanQr: () -> Unit,
    viewModel: ConnectViewModel = hiltViewModel(),
) {
    // Each collectAsState turns a ViewModel flow into Compose state. Reading one of these values
    // in composition makes the screen recompose whenever that flow emits.
    val connectionState by viewModel.connectionState.collectAsState()
    val authMode by viewModel.authMode.collectAsState()
    val host by viewModel.host.collectAsState()
    val port by viewModel.port.collectAsState()
    val token by viewModel.token.collectAsState()
    val email by viewModel.email.collectAsState()
    val password by viewModel.password.collectAsState()
    val error by viewModel.error.collectAsState()
    val showDowngradeDialog by viewModel.showDowngradeDialog.collectAsState()
    val stalePasswordProfile by viewModel.stalePasswordProfile.collectAsState()
    val savedProfiles by viewModel.savedProfiles.collectAsState()
    // The last successfully used profile is shown on top; every other
    // profile is listed below, most recently used first. There is no top
    // card when no id is stored or the stored id matches no saved profile.
    val lastProfileId by viewModel.lastProfileId.collectAsState()
    // Keyed on both inputs, so the lookup runs again only when the profile list or the stored id
    // changes. For example, with lastProfileId "b" and profiles a, b, c, the result is b; with id
    // "z", or with no id, the result is null.
    val lastSuccessfulProfile = remember(savedProfiles, lastProfileId) {
        lastProfileId?.let { id -> savedProfiles.firstOrNull { it.id == id } }
    }
    // With profiles a (lastUsed 5), b (lastUsed 9) and c (lastUsed 2), and b on top, the result is
    // [a, c]. When nothing is on top, the filter compares against null and keeps every profile.
    val otherProfiles = remember(savedProfiles, lastSuccessfulProfile) {
        savedProfiles
            .filter { it.id != lastSuccessfulProfile?.id }
            .sortedByDescending { it.lastUsed }
    }
    // When false, an offline warning card is shown at the top of the list.
    val isOnline by viewModel.isOnline.collectAsState()
    // Every new value of this counter starts the shake below; only the change matters, not the
    // number itself.
    val offlineShake by viewModel.offlineShake.collectAsState()
    // Passed into hasStoredPassword and getCachedPassword, so a new version forces fresh answers
    // after a password is stored or forgotten.
    val passwordStateVersion by viewModel.passwordStateVersion.collectAsState()
    val decryptionFailureDetected by viewModel.decryptionFailureDetected.collectAsState()
    // Frontend URL handed to the connect form.
    val frontendUrl by viewModel.frontendUrl.collectAsState()
    // Remembered so the same snackbar host survives recomposition; the error effect below shows
    // its messages through it.
    val snackbarHostState = remember { SnackbarHostState() }
    // While connecting, the profile cards are disabled and the form gets the flag.
    val isConnecting = connectionState == ConnectionState.CONNECTING
    val context = androidx.compose.ui.platform.LocalContext.current
    // Holds the id of the profile whose forget-password dialog is open, and null while no dialog
    // is open. It is kept with remember, so it lasts only as long as this composition.
    var profileToForgetPassword by remember {
        mutableStateOf<String?>(null)
    }

    // Horizontal offset of the offline warning, animated by offlineShake.
    val shakeOffset = remember { androidx.compose.animation.core.Animatable(0f) }

    // Every non-zero change of offlineShake shakes the offline warning:
    // +amp → -amp → +0.6·amp → -0.6·amp → 0, 60ms per step.
    androidx.compose.runtime.LaunchedEffect(offlineShake) {
        // The effect also runs on first composition with the initial value; returning on 0 keeps
        // the card from shaking when it first appears. A new key cancels a shake still running and
        // starts over from the current offset.
        if (offlineShake == 0) return@LaunchedEffect
        // The amplitude is turned into whole pixels by the offset below, so 16 gives ±16 px and
        // 0.6 · 16 = 9.6 gives ±9 px.
        val amp = 16f
        shakeOffset.animateTo(amp,  androidx.compose.animation.core.tween(60))
        shakeOffset.animateTo(-amp, androidx.compose.animation.core.tween(60))
        shakeOffset.animateTo(amp * 0.6f, androidx.compose.animation.core.tween(60))
        shakeOffset.animateTo(-amp * 0.6f, androidx.compose.animation.core.tween(60))
        shakeOffset.animateTo(0f,   androidx.compose.animation.core.tween(60))
    }

    // Keyed on the message, so the same text set twice in a row does not show again. When the
    // message changes, the running showSnackbar is cancelled, which dismisses the old snackbar.
    // The same message also appears in the error card in the list.
    androidx.compose.runtime.LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(message = it, duration = SnackbarDuration.Long)
        }
    }

    // Stale-cached-password re-entry dialog: the operator types the new
    // password and we retry.
    stalePasswordProfile?.let { profile ->
        var newPassword by remember(profile.id) { mutableStateOf("") }
        // The typed password is remembered per profile id, so a dialog for another profile starts
        // empty. Retry stays disabled until the field holds a non-blank value, and onConnected is
        // passed along as the success callback.
        AlertDialog(
            onDismissRequest = { viewModel.dismissStalePasswordDialog() },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.updatePasswordAndRetry(profile, newPassword, onConnected)
                    },
                    enabled = newPassword.isNotBlank(),
                    content = { Text(stringResource(R.string.connect_dialog_stale_password_retry)) },
                )
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { viewModel.dismissStalePasswordDialog() },
                    content = { Text(stringResource(R.string.connect_dialog_stale_password_cancel)) },
                )
            },
            title = { Text(stringResource(R.string.connect_dialog_stale_password_title)) },
            text = {
                Column {
                    // The body names the profile by email, falls back to its name, and uses an
                    // empty string when both are null.
                    Text(
                        stringResource(
                            R.string.connect_dialog_stale_password_body,
                            profile.email ?: profile.name ?: "",
                        ),
                    )
                    Spacer(Modifier.height(12.dp))
                    // PasswordVisualTransformation masks the characters on screen; the state still
                    // holds the plain text.
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = { newPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.connect_dialog_stale_password_input)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            },
        )
    }

    // The profile is looked up again by id and may be null, for example if it was deleted while
    // the dialog was open; the text below then uses a fixed fallback. Confirm forgets the password
    // and closes the dialog, and every other way out only closes it.
    profileToForgetPassword?.let { profileId ->
        val profile = savedProfiles.firstOrNull { it.id == profileId }
        AlertDialog(
            onDismissRequest = { profileToForgetPassword = null },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.forgetProfilePassword(profileId)
                        profileToForgetPassword = null
                    },
                    content = { Text(stringResource(R.string.connect_dialog_forget_password_confirm)) },
                )
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { profileToForgetPassword = null },
                    content = { Text(stringResource(R.string.connect_dialog_forget_password_cancel)) },
                )
            },
            title = { Text(stringResource(R.string.connect_dialog_forget_password_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.connect_dialog_forget_password_body,
                        profile?.email ?: profile?.name ?: "this profile",
                    ),
                )
            },
        )
    }

    // Downgrade confirmation dialog.
    if (showDowngradeDialog) {
        // Shown while the ViewModel flag is true. Dismissing by tapping outside and pressing
        // cancel both call onDowngradeCancelled, so every exit resolves the prompt. The confirm
        // button uses the error colour.
        AlertDialog(
            onDismissRequest = { viewModel.onDowngradeCancelled() },
            confirmButton = {
                Button(
                    onClick = { viewModel.onDowngradeAccepted() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                    content = { Text(stringResource(R.string.connect_dialog_downgrade_confirm)) },
                )
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { viewModel.onDowngradeCancelled() },
                    content = { Text(stringResource(R.string.connect_dialog_downgrade_cancel)) },
                )
            },
            icon = {
                Icon(Icons.Filled.Warning, contentDescription = null)
            },
            title = { Text(stringResource(R.string.connect_dialog_downgrade_title)) },
            text = { Text(stringResource(R.string.connect_dialog_downgrade_body)) },
        )
    }

    // The content padding from the Scaffold keeps the list clear of the snackbar host and the
    // system bars.
    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                // Mark the Scaffold padding as consumed so the imePadding()
                // below does not count those insets a second time.
                .consumeWindowInsets(padding)
                // imePadding adds bottom inset when the keyboard opens so the
                // form fields stay visible.
                .imePadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Hero section
            item { StylishHero() }

            // Offline warning, shaken horizontally by `shakeOffset`.
            if (!isOnline) {
                // Only added while offline, so the shake has a visible target only then.
                item {
                    // The offset lambda reads shakeOffset.value during placement, so each
                    // animation frame moves the card without recomposing it.
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset { androidx.compose.ui.unit.IntOffset(shakeOffset.value.toInt(), 0) },
                        colors = CardDefaults.outlinedCardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Filled.Warning,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                stringResource(R.string.connect_offline_warning),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }

            // Decryption-failure card with the action to reset all local state.
            if (decryptionFailureDetected) {
                // Appears while the ViewModel reports a decryption failure; its only action is
                // destroyAllLocalState.
                item {
                    OutlinedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.outlinedCardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp).fillMaxWidth(),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Filled.Warning,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                )
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    text = stringResource(R.string.decrypt_failure_title),
                                    style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = stringResource(R.string.decrypt_failure_body),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                            Spacer(Modifier.height(8.dp))
                            TextButton(
                                onClick = { viewModel.destroyAllLocalState() },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    stringResource(R.string.decrypt_failure_destroy_button),
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }

            // Error card
            error?.let { errorMessage ->
                item {
                    // Shown for as long as an error is set. The close button calls clearError,
                    // which removes both this card and the key the snackbar effect watches.
                    OutlinedCard(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.outlinedCardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Filled.Warning,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                text = errorMessage,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                            // The weighted spacer takes the free width, which pushes the close
                            // button to the end of the row.
                            Spacer(Modifier.weight(1f))
                            IconButton(onClick = { viewModel.clearError() }) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.common_cancel)) }
                        }
                    }
                }
            }

            // Last successful profile, shown on top whenever `lastProfileId`
            // points to a row in `savedProfiles`.
            if (lastSuccessfulProfile != null) {
                // Drawn highlighted, and its tap and delete actions follow the same rules as the
                // cards in the other-profiles list.
                item {
                    ProfileCard(
                        profile = lastSuccessfulProfile,
                        enabled = !isConnecting,
                        // Only credentials profiles keep a stored password.
                        canForgetPassword = lastSuccessfulProfile.authMethod == "credentials" &&
                            viewModel.hasStoredPassword(lastSuccessfulProfile.id, passwordStateVersion),
                        highlighted = true,
                        onForgetPassword = { profileToForgetPassword = lastSuccessfulProfile.id },
                        onClick = {
                            // Credentials profile with a usable cached password:
                            // one-tap. Otherwise fall back to populating the form.
                            val cached = viewModel.getCachedPassword(
                                lastSuccessfulProfile.id,
                                passwordStateVersion,
                            )
                            if (lastSuccessfulProfile.authMethod == "credentials" && cached.isNotBlank()) {
                                // Connects straight away with the cached password and calls
                                // onConnected on success.
                                viewModel.connectWithProfile(
                                    lastSuccessfulProfile,
                                    cached,
                                    onSuccess = onConnected,
                                )
                            } else {
                                // Any other case, such as a token profile or no cached password,
                                // copies the profile into the form for the user to finish.
                                viewModel.prefillFromProfile(lastSuccessfulProfile)
                            }
                        },
                        onDelete = {
                            viewModel.deleteProfile(
                                profileId = lastSuccessfulProfile.id,
                            )
                        },
                    )
                }
            }

            // Primary entry button between the top profile and the form.
            item {
                // A plain heading that separates the top profile from the form.
                BriniumEntryButton()
            }

            // Connect form. `authMode` switches between the credentials
            // path and the advanced path with host, port and token.
            item {
                // onAdvanced ignores its argument and always switches to token mode. The ViewModel
                // is passed in as well, so the form can reach it directly beyond these callbacks.
                BriniumConnectForm(
                    isConnecting = isConnecting,
                    authMode = authMode,
                    onTypeCreds = {
                        viewModel.setAuthMode(AuthMode.CREDENTIALS)
                    },
                    onAdvanced = { _ ->
                        viewModel.setAuthMode(AuthMode.TOKEN)
                    },
                    host = host,
                    port = port,
                    onHostChange = {
                            viewModel.updateHost(it)
                    },
                    onPortChange = {
                            viewModel.updatePort(it)
                    },
                    email = email,
                    password = password,
                    token = token,
                    frontendUrl = frontendUrl,
                    onEmailChange = {
                            viewModel.updateEmail(it)
                    },
                    onPasswordChange = {
                            viewModel.updatePassword(it)
                    },
                    onTokenChange = {
                            viewModel.updateToken(it)
                    },
                    onScanQr = {
                            onScanQr()
                    },
                    onCopyInviteCode = {
                            // Copies the decrypted invite code to the clipboard.
                            val code = viewModel.getDecryptedInviteCode()
                            if (code != null) {
                                // When getDecryptedInviteCode returns null, nothing is copied.
                                val mgr = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                                    as android.content.ClipboardManager
                                // Sets the plain-text clip with the label "invite-code", replacing
                                // whatever was on the clipboard before.
                                mgr.setPrimaryClip(android.content.ClipData.newPlainText("invite-code", code))
                            }
                    },
                    onConnected = {
                            onConnected()
                    },
                    viewModel = viewModel,
                )
            }

            // "Other profiles" section — every saved profile except the one
            // shown on top. With one profile total this renders nothing.
            if (otherProfiles.isNotEmpty()) {
                // The label gets the top profile, which may be null when nothing is shown on top.
                item {
                    // Receives lastSuccessfulProfile, which is null whenever no top card is shown.
                    OtherProfilesLabel(lastSuccessfulProfile)
                }
                // Keying items by profile id keeps each card's identity stable when lastUsed
                // sorting moves it.
                items(otherProfiles, key = { it.id }) { profile ->
                    ProfileCard(
                        profile = profile,
                        enabled = !isConnecting,
                        // Only credentials profiles keep a stored password.
                        canForgetPassword = profile.authMethod == "credentials" &&
                            viewModel.hasStoredPassword(profile.id, passwordStateVersion),
                        highlighted = false,
                        onForgetPassword = { profileToForgetPassword = profile.id },
                        onClick = {
                            val cached = viewModel.getCachedPassword(profile.id, passwordStateVersion)
                            if (profile.authMethod == "credentials" && cached.isNotBlank()) {
                                // Same one-tap path as the top card: a credentials profile with a
                                // non-blank cached password connects at once.
                                viewModel.connectWithProfile(profile, cached, onSuccess = onConnected)
                            } else {
                                // Any other case copies the profile into the form.
                                viewModel.prefillFromProfile(profile)
                            }
                        },
                        onDelete = {
                            viewModel.deleteProfile(
                                profileId = profile.id,
                            )
                        },
                    )
                }
            }


        }
    }
}

/**
 * Draws one saved profile. The card handles taps while enabled; the forget and delete icon buttons
 * take no enabled flag of their own.
 */
@Composable
private fun ProfileCard(
    profile: ConnectionProfile,
    enabled: Boolean,
    canForgetPassword: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onForgetPassword: () -> Unit,
) {
    // A highlighted card (the last successful profile) gets a solid white
    // 2dp border.
    val cardShape = CardDefaults.shape
    // The border uses the card's own shape, so it follows the rounded corners.
    val surfaceModifier = if (highlighted) {
        Modifier
            .fillMaxWidth()
            .border(BorderStroke(2.dp, Color.White), cardShape)
    } else {
        Modifier.fillMaxWidth()
    }
    // With enabled false, the card ignores taps on its body.
    Card(
        onClick = onClick,
        modifier = surfaceModifier,
        enabled = enabled,
        shape = cardShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(
            modifier = Modifier.padding(12.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Credentials profiles get a person icon; any other authMethod value gets a key icon.
            Icon(
                imageVector = if (profile.authMethod == "credentials") Icons.Filled.Person else Icons.Filled.VpnKey,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = profile.name,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = "${profile.host}:${profile.port}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Capabilities are joined with ", ", so ["a", "b"] shows as "a, b"; the line is
                // skipped when the list is empty.
                if (profile.capabilities.isNotEmpty()) {
                    Text(
                        text = profile.capabilities.joinToString(", "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // Forget-password button, only when the caller allows it.
            if (canForgetPassword) {
                // The caller allows this only for a credentials profile that currently has a
                // stored password.
                IconButton(onClick = onForgetPassword) {
                    Icon(
                        Icons.Filled.LockReset,
                        contentDescription = stringResource(R.string.connect_cd_forget_password),
                    )
                }
            }
            // The delete button is always shown; deletion goes straight to the caller's onDelete
            // with no confirmation here.
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.connect_cd_delete_profile))
            }
        }
    }
}

/** Hero at the top of the list: the app's name and what this screen is for. */
@Composable
private fun StylishHero() {
    // The hero is centred horizontally and has 24dp of vertical padding so it stands apart from
    // the cards below.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.connect_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Entry to the connect form below it, titled "New connection". The caller hands it no action, so
 * it is a heading rather than a control.
 */
@Composable
private fun BriniumEntryButton() {
    // Extra top padding separates the heading from the item above, on top of the list's 12dp
    // spacing.
    Text(
        text = stringResource(R.string.connect_new_connection),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp),
    )
}
