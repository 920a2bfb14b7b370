/*
 * Renders the form for creating an agent task: a title field, a multi-line input with a character
 * counter, optional mic and audio-settings buttons, a submit button, an auto-submit countdown and
 * a collapsible audio settings panel. All of the form's data lives in State and MutableState
 * holders passed to the constructor, so Content reads and writes values that are hoisted outside
 * this class and recomposes when they change. Submitting reads the title and input, calls
 * viewModel.createTask, launches a scroll to the newest task, then clears the fields and collapses
 * the form.
 */
package ch.inss.aimobile.ui.screen.agent

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.AgentTask
import ch.inss.aimobile.ui.components.AutoSubmitCountdown
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The lint check is silenced here because startRecording is reached only in the branch where
 * micPermissionState reports the permission as granted.
 */
@Suppress("MissingPermission")
class AgentFormContent(
    private val hasAudioCapability: Boolean,
    private val titleState: MutableState<String>,
    private val inputTextState: MutableState<String>,
    private val context: Context,
    private val autoSubmitCountdownState: MutableState<Float?>,
    private val audioState: State<VoiceInputState>,
    private val micPermissionState: PermissionState?,
    private val viewModel: AgentViewModel,
    private val tasksState: State<List<AgentTask>>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val isSubmittingState: MutableState<Boolean>,
    private val showAudioSettingsState: MutableState<Boolean>,
    private val formExpandedState: MutableState<Boolean>,
    private val autoSubmitDelayState: State<Float>,
    private val transcriptionLanguageState: State<String>,
    private val audioModeState: State<Boolean>,
) {
    /**
     * Because Content is an extension on AnimatedVisibilityScope, it can only be called from
     * inside an AnimatedVisibility content lambda, or with such a scope as the receiver.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Passing null as trailingIcon removes the icon slot, so the clear button appears only
            // once the title has text.
            OutlinedTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { TitleLabel() },
                trailingIcon = if (titleState.value.isNotEmpty()) {
                    { ClearTitleIcon(titleState) }
                } else {
                    null
                },
                singleLine = true,
            )

            // Any edit to the input sets the countdown to null, which cancels a pending
            // auto-submit so the user can change the text before it is sent.
            OutlinedTextField(
                value = inputTextState.value,
                onValueChange = {
                    inputTextState.value = it
                    autoSubmitCountdownState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { InputLabel() },
                trailingIcon = if (inputTextState.value.isNotEmpty()) {
                    { InputClearIcon(context, inputTextState, autoSubmitCountdownState) }
                } else {
                    null
                },
                singleLine = false,
                maxLines = 10,
                minLines = 5,
            )

            // Character counter + mic + send button row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Counts characters, including whitespace, against a fixed label; for example, 42
                // typed characters show as "42/10,000".
                Text(
                    text = "${inputTextState.value.length}/10,000",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Mic button – only when provider supports audio transcription
                    if (hasAudioCapability) {
                        // Treats audioState as a small state machine. IDLE either starts recording
                        // or asks for the permission, RECORDING stops and transcribes, and
                        // TRANSCRIBING does nothing. If micPermissionState is null, a click in
                        // IDLE has no effect, because both safe calls skip.
                        val onMicClick: () -> Unit = {
                            when (audioState.value) {
                                VoiceInputState.IDLE -> {
                                    if (micPermissionState?.status?.isGranted == true) {
                                        viewModel.startRecording(context)
                                    } else {
                                        micPermissionState?.launchPermissionRequest()
                                    }
                                }

                                VoiceInputState.RECORDING -> viewModel.stopRecordingAndTranscribe()
                                else -> { /* TRANSCRIBING — button disabled */
                                }
                            }
                        }
                        // Stays disabled while a submit is in progress or a transcription is
                        // running, so a new recording cannot start mid-transcription.
                        IconButton(
                            onClick = onMicClick,
                            enabled = !isSubmittingState.value &&
                                    audioState.value != VoiceInputState.TRANSCRIBING,
                        ) {
                            // MicIcon receives the State holder rather than its value, so it reads
                            // the current recording state itself.
                            MicIcon(audioState)
                        }

                        // Audio settings toggle
                        IconButton(
                            onClick = { showAudioSettingsState.value = !showAudioSettingsState.value },
                            modifier = Modifier.size(36.dp),
                        ) {
                            // SettingsIcon reads the same toggle state that the button flips, so
                            // its look follows whether the panel is open.
                            SettingsIcon(showAudioSettingsState)
                        }
                    }

                    // A blank or whitespace-only title is replaced with "Task N", where N comes
                    // from nextTaskNumber over the current task list; if it returns 3, the title
                    // becomes "Task 3". Both values are trimmed and passed to createTask before
                    // the fields are cleared, so the clearing cannot affect what is sent. The
                    // scroll runs in a coroutine on the given scope rather than inside the click
                    // callback.
                    val onSubmit: () -> Unit = {
                        isSubmittingState.value = true
                        val effectiveTitle =
                            titleState.value.ifBlank { "Task ${nextTaskNumber(tasksState.value)}" }.trim()
                        viewModel.createTask(effectiveTitle, inputTextState.value.trim())
                        scope.launch { scrollToLatestTask(listState) }
                        titleState.value = ""
                        inputTextState.value = ""
                        isSubmittingState.value = false
                        formExpandedState.value = false
                    }

                    // Only the input must contain non-whitespace text; an empty title is allowed
                    // because onSubmit fills in a default.
                    Button(
                        onClick = onSubmit,
                        enabled = inputTextState.value.isNotBlank() && !isSubmittingState.value,
                    ) {
                        SubmitLabel()
                    }
                }
            }

            // Auto-submit countdown display
            autoSubmitCountdownState.value?.let { countdown ->
                AutoSubmitCountdown(
                    remaining = countdown,
                    total = autoSubmitDelayState.value,
                    onCancel = { autoSubmitCountdownState.value = null },
                    cancelText = stringResource(R.string.countdown_submitting, countdown)
                )
            }

            // Audio settings panel (visible when audio-capable and toggle is ON)
            AnimatedVisibility(visible = hasAudioCapability && showAudioSettingsState.value) {
                // A new AudioSettingsContent is built on each recomposition from the shared view
                // model and settings states. Its Content is an extension declared inside that
                // class, so with brings it into scope and this block's AnimatedVisibilityScope
                // serves as its receiver.
                with(AudioSettingsContent(
                    viewModel,
                    transcriptionLanguageState,
                    audioModeState,
                    autoSubmitDelayState
                )) { Content() }
            }
        }
    }
}

/**
 * The label composables resolve their text from string resources, so they follow the device
 * locale.
 */
@Composable
private fun TitleLabel() = Text(stringResource(R.string.agent_field_title))

@Composable
private fun InputLabel() = Text(stringResource(R.string.agent_field_description))

@Composable
private fun SubmitLabel() = Text(stringResource(R.string.agent_submit))
