/*
 * Renders the voice-input settings as a stateless column; the only state it keeps is whether the
 * language menu is open. The language button shows the name that matches selectedLanguage. The
 * menu puts an automatic entry ahead of the Whisper list. The translate-only row appears only when
 * its callback is given, and the delay controls only while audio mode is on. SwitchRow places a
 * label that takes the spare width beside a switch.
 */
package ch.inss.aimobile.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

/**
 * Voice input settings under an input row: transcription language (empty code = automatic), auto-send
 * (audio mode) with its delay in seconds, and translate-only where [onTranslateOnlyChange] is given.
 * The values are shown as passed; every change goes to the callbacks.
 */
@Composable
fun AudioSettingsPanel(
    selectedLanguage: String,
    onLanguageChange: (String) -> Unit,
    translateOnly: Boolean = false,
    onTranslateOnlyChange: ((Boolean) -> Unit)? = null,
    audioModeEnabled: Boolean,
    onAudioModeChange: (Boolean) -> Unit,
    autoSubmitDelay: Float,
    onAutoSubmitDelayChange: (Float) -> Unit
) {
    var menuOpen by remember { mutableStateOf(false) }
    val automatic = stringResource(R.string.audio_panel_language_default)
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Box {
            TextButton(onClick = { menuOpen = true }) {
                // A code that is not in WHISPER_LANGUAGES shows the automatic label.
                Text(WHISPER_LANGUAGES.firstOrNull { it.first == selectedLanguage }?.second ?: automatic)
            }
            // Choosing an item closes the menu before passing its code on, and the automatic entry
            // passes an empty code.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                (listOf("" to automatic) + WHISPER_LANGUAGES).forEach { (code, name) ->
                    DropdownMenuItem(text = { Text(name) }, onClick = { menuOpen = false; onLanguageChange(code) })
                }
            }
        }
        if (onTranslateOnlyChange != null) {
            SwitchRow(stringResource(R.string.audio_panel_translate_only), translateOnly, onTranslateOnlyChange)
        }
        SwitchRow(stringResource(R.string.audio_panel_auto_send), audioModeEnabled, onAudioModeChange)
        // The slider's 17 steps are the stops between its two ends, so it offers 19 values 0.5 s
        // apart, from 1 to 10 s.
        if (audioModeEnabled) {
            // %.1f formats with the default locale, so a delay of 2.5 can read "2,5 s" on some
            // devices.
            Text(
                stringResource(R.string.audio_panel_delay) + " %.1f s".format(autoSubmitDelay),
                style = MaterialTheme.typography.labelMedium
            )
            // 0.5 s steps from 1 to 10 s
            Slider(value = autoSubmitDelay, onValueChange = onAutoSubmitDelayChange, valueRange = 1f..10f, steps = 17)
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
