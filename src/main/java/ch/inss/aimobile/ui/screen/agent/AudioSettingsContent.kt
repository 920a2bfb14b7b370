/*
 * Shows the speech-to-text settings panel in two hosts: a class that reads observable state and
 * sends edits to the agent view model, and a stateless dialog whose caller supplies the values and
 * callbacks. Both pass the language, audio-mode flag and auto-submit delay to the same shared
 * panel.
 */
package ch.inss.aimobile.ui.screen.agent

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import ch.inss.aimobile.R
import ch.inss.aimobile.ui.components.AudioSettingsPanel

/**
 * Audio settings panel shown inside an animated visibility block.
 */
internal class AudioSettingsContent(
    private val viewModel: AgentViewModel,
    private val transcriptionLanguage: State<String>,
    private val audioMode: State<Boolean>,
    private val autoSubmitDelay: State<Float>
) {
    /**
     * Declared on AnimatedVisibilityScope, so it can only be called inside an animated-visibility
     * content block, though the body never uses that scope.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Reading each State's value here makes the panel recompose when the view model updates
        // it; edits go to the view model rather than local state.
        AudioSettingsPanel(
            selectedLanguage = transcriptionLanguage.value,
            onLanguageChange = { viewModel.setTranscriptionLanguage(it) },
            audioModeEnabled = audioMode.value,
            onAudioModeChange = { viewModel.updateAudioMode(it) },
            autoSubmitDelay = autoSubmitDelay.value,
            onAutoSubmitDelayChange = { viewModel.updateAutoSubmitDelay(it) }
        )
    }
}

/** The same speech-to-text settings in a dialog, for the agent screen's form. */
@Composable
internal fun TranscriptionSettingsModal(
    onDismiss: () -> Unit,
    language: String,
    audioMode: Boolean,
    autoSubmitDelay: Float,
    onLanguageChange: (String) -> Unit,
    onAudioModeChange: (Boolean) -> Unit,
    onAutoSubmitDelayChange: (Float) -> Unit,
) {
    // Close only dismisses the dialog: each edit has already gone to its callback, so nothing is
    // reverted, and the caller must pass updated values back for the panel to show them.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        title = { Text(stringResource(R.string.cd_configure_stt)) },
        text = {
            AudioSettingsPanel(
                selectedLanguage = language,
                onLanguageChange = onLanguageChange,
                audioModeEnabled = audioMode,
                onAudioModeChange = onAudioModeChange,
                autoSubmitDelay = autoSubmitDelay,
                onAutoSubmitDelayChange = onAutoSubmitDelayChange,
            )
        },
    )
}
