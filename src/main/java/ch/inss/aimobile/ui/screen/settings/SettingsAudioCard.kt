/*
 * Puts the audio settings section inside a full-width card tinted with the theme's surfaceVariant
 * colour. Each setting arrives as a State holder and is passed on unread to SettingsAudioContent,
 * so the values are read there rather than in this function.
 */
package ch.inss.aimobile.ui.screen.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * The LazyItemScope receiver means this can only be called from a lazy list item block, though the
 * body uses nothing from that scope.
 */
@Composable
internal fun LazyItemScope.SettingsAudioCard(
    viewModel: SettingsViewModel,
    audioMode: State<Boolean>,
    autoSubmitDelay: State<Float>,
    transcriptionLanguage: State<String>,
    translateOnly: State<Boolean>,
    ttsEnabled: State<Boolean>,
    ttsSpeechRate: State<Float>
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        SettingsAudioContent(
            viewModel = viewModel,
            audioMode = audioMode, autoSubmitDelay = autoSubmitDelay,
            transcriptionLanguage = transcriptionLanguage,
            translateOnly = translateOnly, ttsEnabled = ttsEnabled,
            ttsSpeechRate = ttsSpeechRate
        )
    }
}
