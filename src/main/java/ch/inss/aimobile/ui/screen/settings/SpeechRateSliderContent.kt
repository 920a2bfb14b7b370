/*
 * Draws the text-to-speech rate control: a header row with a label and the current rate, followed
 * by a slider. The slider reads ttsSpeechRate and sends every change to setTtsSpeechRate, so the
 * displayed rate changes only when that State changes.
 */
package ch.inss.aimobile.ui.screen.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ch.inss.aimobile.R

/**
 * Needs an AnimatedVisibilityScope receiver, so it can only be called from AnimatedVisibility
 * content, although the body uses nothing from that scope.
 */
@Composable
internal fun AnimatedVisibilityScope.SpeechRateSliderContent(
    viewModel: SettingsViewModel,
    ttsSpeechRate: State<Float>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {
            Text(stringResource(R.string.settings_speech_rate), style = MaterialTheme.typography.bodyMedium)
            // Shows one decimal place using the default locale, so a rate of 1.0 shows as 1.0x, or
            // as 1,0x under locales that use a decimal comma.
            Text("%.1fx".format(ttsSpeechRate.value), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        // 14 steps between 0.5 and 2.0 give 0.1 increments
        Slider(
            value = ttsSpeechRate.value, onValueChange = viewModel::setTtsSpeechRate,
            valueRange = 0.5f..2f, steps = 14, modifier = Modifier.fillMaxWidth()
        )
    }
}
