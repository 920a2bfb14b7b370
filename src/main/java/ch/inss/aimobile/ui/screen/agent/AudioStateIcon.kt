package ch.inss.aimobile.ui.screen.agent

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.VoiceInputState

@Composable
internal fun MicIcon(audioState: State<VoiceInputState>) {
    // Exhaustive over VoiceInputState, so a new state needs its own branch here before this
    // compiles.
    when (audioState.value) {
        // IDLE and ERROR share the mic icon; only the tint tells an error apart.
        VoiceInputState.IDLE, VoiceInputState.ERROR -> Icon(
            Icons.Default.Mic, stringResource(R.string.chat_record_cd),
            tint = if (audioState.value == VoiceInputState.ERROR) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.primary
        )
        VoiceInputState.RECORDING -> Icon(
            Icons.Default.Stop, stringResource(R.string.chat_stop_record_cd),
            tint = MaterialTheme.colorScheme.error
        )
        // 24dp matches the default icon size, so switching to the spinner keeps the layout steady.
        VoiceInputState.TRANSCRIBING -> CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp
        )
    }
}

/**
 * The record button: a tap starts recording, or stops it while RECORDING; it waits out a
 * transcription. [slotId] tells apart the buttons of a screen that has several; the agent form has
 * one (-1), and the button itself does not read it.
 */
@Composable
internal fun MicButton(
    audioState: VoiceInputState,
    slotId: Int,
    onStart: () -> Unit,
    onStop: () -> Unit,
    disabled: Boolean,
) {
    IconButton(
        onClick = { if (audioState == VoiceInputState.RECORDING) onStop() else onStart() },
        enabled = !disabled && audioState != VoiceInputState.TRANSCRIBING,
    ) {
        MicIcon(rememberUpdatedState(audioState))
    }
}
