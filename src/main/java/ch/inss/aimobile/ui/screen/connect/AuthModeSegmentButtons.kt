/*
 * Draws the two options of a single-choice segmented row that switches the connect form between
 * token and credentials sign-in. The caller supplies the row scope. The selection is read only
 * from authMode, so the highlight moves only after the caller updates that value from a callback.
 * Both buttons are disabled together while isConnecting is true.
 */
package ch.inss.aimobile.ui.screen.connect

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ch.inss.aimobile.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.AuthModeSegmentButtons(
    isConnecting: Boolean,
    authMode: AuthMode,
    onAdvanced: (AuthMode) -> Unit,
    onTypeCreds: () -> Unit,
) {
    // The selection is worked out again from authMode on each recomposition, and no local state is
    // kept.
    val tokenSelected = authMode == AuthMode.TOKEN
    // The icons are the ones the profile cards use for a token and a credentials profile.
    SegmentedButton(
        selected = tokenSelected,
        onClick = { onAdvanced(AuthMode.TOKEN) },
        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
        enabled = !isConnecting,
        icon = { Icon(Icons.Filled.VpnKey, contentDescription = null) },
        label = { Text(stringResource(R.string.connect_auth_token)) },
    )
    val credentialsSelected = authMode == AuthMode.CREDENTIALS
    // Unlike the token button, a click here passes no mode and goes to the separate onTypeCreds
    // callback. Indices 0 and 1 of count 2 give the token button the start corners and this button
    // the end corners.
    SegmentedButton(
        selected = credentialsSelected,
        onClick = onTypeCreds,
        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
        enabled = !isConnecting,
        icon = { Icon(Icons.Filled.Person, contentDescription = null) },
        label = { Text(stringResource(R.string.connect_auth_login)) },
    )
}
