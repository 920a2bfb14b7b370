/*
 * Draws a small settings gear whose colour follows a shared on/off flag for the audio settings.
 */
package ch.inss.aimobile.ui.screen.agent

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

@Composable
internal fun SettingsIcon(showAudioSettings: MutableState<Boolean>) {
    // The icon has no click handler and never writes showAudioSettings; the caller toggles the
    // flag. Reading its value here redraws the icon on each change: true tints it primary, false
    // onSurfaceVariant.
    Icon(
        Icons.Default.Settings, stringResource(R.string.chat_audio_settings_cd),
        modifier = Modifier.size(20.dp),
        tint = if (showAudioSettings.value) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
