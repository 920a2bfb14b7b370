/*
 * Draws a collapsible task form inside the card's column. Tapping the header row flips
 * formExpanded. When the form is open it shows a title field, a prompt field with an optional
 * voice button, a voice status line, an auto-submit countdown and a submit button. Every editable
 * value lives in a MutableState owned by the caller, which this code both reads and writes, while
 * the audio state, the task list and the settings come in as read-only State. Voice actions and
 * task submission go through AgentViewModel, and the submit runs in the passed CoroutineScope: it
 * clears the countdown, awaits submitTask, clears fields and scrolls the list to the top.
 */
package ch.inss.aimobile.ui.screen.agent

import android.content.Context
import android.os.PowerManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.AgentTask
import ch.inss.aimobile.data.model.AgentTaskStatus
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Card content of the task form in AgentScreen.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
internal fun ColumnScope.AgentScreenColumnContent(
    formExpanded: MutableState<Boolean>,
    hasAudioCapability: Boolean,
    title: MutableState<String>,
    inputText: MutableState<String>,
    context: Context,
    autoSubmitCountdown: MutableState<Float>,
    audioState: State<VoiceInputState>,
    micPermissionState: PermissionState,
    viewModel: AgentViewModel,
    tasks: State<List<AgentTask>>,
    scope: CoroutineScope,
    listState: LazyListState,
    isSubmitting: MutableState<Boolean>,
    showAudioSettings: MutableState<Boolean>,
    autoSubmitDelay: State<Float>,
    transcriptionLanguage: State<String>,
    audioMode: State<Boolean>
) {
            // ==================== FORMULARI COL·LAPSABLE ====================
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Capçalera del formulari (sempre visible, fa toggle)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { formExpanded.value = !formExpanded.value },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // This inner row keeps the title and the mic badge together, so the outer
                    // row's SpaceBetween pushes only the chevron to the far end.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.agent_form_title),
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Wraps the mic badge in a plain tooltip whose text comes from
                        // permission_voice_input; the badge itself has no click action.
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                            tooltip = {
                                PlainTooltip {
                                    Text(stringResource(R.string.permission_voice_input))
                                }
                            },
                            state = rememberTooltipState()
                        ) {
                            // Tinted with the error colour and fixed at 20 dp, so the badge is
                            // purely visual and does not change with the recording state.
                            Icon(
                                Icons.Default.Mic,
                                contentDescription = stringResource(R.string.agent_form_title),
                                tint = MaterialTheme.colorScheme.error,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                    // The chevron only mirrors formExpanded and has no click handler, because the
                    // whole header row is already clickable.
                    Icon(
                        if (formExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = if (formExpanded.value) stringResource(R.string.agent_form_collapse_cd) else stringResource(R.string.agent_form_expand_cd)
                    )
                }

            // Contingut col·lapsable
            AnimatedVisibility(visible = formExpanded.value) {
                // AnimatedVisibility removes this body once the exit animation ends, so the typed
                // values survive a collapse only because they live in the caller's MutableState
                // holders.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
            // Camp Title
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                label = { Text(stringResource(R.string.agent_form_task_title)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Camp Text + botó Audio
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The prompt field takes weight 1f, so it fills whatever width is left after the
                // 48 dp audio button; without the button it takes the full row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Typing during the countdown cancels it. The newText != inputText.value check
                    // means a callback carrying the same text leaves the countdown running.
                    OutlinedTextField(
                        value = inputText.value,
                        onValueChange = { newText ->
                            // Si el usuario edita manualmente durante la cuenta atrás, cancelarla
                            if (autoSubmitCountdown.value > 0f && newText != inputText.value) {
                                // Zero is the value the countdown block below treats as inactive,
                                // so this hides it at once.
                                autoSubmitCountdown.value = 0f
                            }
                            inputText.value = newText
                        },
                        label = { Text(stringResource(R.string.agent_form_prompt)) },
                        placeholder = { Text(stringResource(R.string.agent_form_task_example)) },
                        modifier = Modifier.weight(1f)
                    )

                    // Botó Audio (només si hi ha capacitat d'àudio i Voice Input està activat)
                    if (hasAudioCapability && audioMode.value) {
                        // Capturar state al moment de la composició (fora del callback)
                        val currentAudioState = audioState.value
                        // The button needs two things: the microphone permission granted and an
                        // exemption from battery optimisation. isBatteryOptimizationEnabled
                        // compares the nullable result with != true, so a missing PowerManager
                        // counts as optimised and hides the button. The permission status is
                        // observable state, but the battery check is a plain system call, so a
                        // change to it shows only after some other recomposition.
                        val hasPermissions = micPermissionState.status.isGranted &&
                                !isBatteryOptimizationEnabled(context)

                        // Botó circular d'àudio (només mostrar si té permisos)
                        if (hasPermissions) {
                            // Animació de pulsació quan està gravant
                            val infiniteTransition = rememberInfiniteTransition(label = "pulse")
                            // The transition runs whenever the button is composed, swinging
                            // between 1.0 and 1.1 every 500 ms and back. Its value is applied only
                            // while recording.
                            val scale by infiniteTransition.animateFloat(
                                initialValue = 1f,
                                targetValue = 1.1f,
                                animationSpec = infiniteRepeatable(
                                    animation = tween(500),
                                    repeatMode = RepeatMode.Reverse
                                ),
                                label = "pulse_scale"
                            )

                            // The onClick lambda uses currentAudioState, captured at composition.
                            // A change in audioState recomposes and rebuilds the lambda, so a tap
                            // always acts on the state the icon currently shows. The when is
                            // exhaustive over the four VoiceInputState values.
                            IconButton(
                                onClick = {
                                    when (currentAudioState) {
                                        VoiceInputState.IDLE -> {
                                            // From IDLE a tap starts capture; the Context is
                                            // passed through to the view model.
                                            viewModel.startRecording(context)
                                        }
                                        VoiceInputState.RECORDING -> {
                                            // While recording, a tap ends capture and hands the
                                            // audio to transcription.
                                            viewModel.stopRecordingAndTranscribe()
                                        }
                                        VoiceInputState.TRANSCRIBING -> {
                                            // During transcription the button turns into a cancel
                                            // action, matching the Close icon.
                                            viewModel.cancelProcessing()
                                        }
                                        VoiceInputState.ERROR -> {
                                            // After an error a tap only clears the error state;
                                            // the user then taps again to record.
                                            viewModel.resetError()
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .size(48.dp)
                                    .then(
                                        if (currentAudioState == VoiceInputState.RECORDING) {
                                            // The pulse scale is applied only in RECORDING.
                                            Modifier.scale(scale)
                                        } else {
                                            // An empty Modifier leaves the 48 dp size unchanged in
                                            // every other state.
                                            Modifier
                                        }
                                    )
                            ) {
                                // The icon, description and tint are all mapped from the same
                                // captured state, so they always agree with what onClick will do.
                                Icon(
                                    imageVector = when (currentAudioState) {
                                        VoiceInputState.IDLE -> Icons.Default.Mic
                                        VoiceInputState.RECORDING -> Icons.Default.Stop
                                        VoiceInputState.TRANSCRIBING -> Icons.Default.Close
                                        VoiceInputState.ERROR -> Icons.Default.Replay
                                    },
                                    contentDescription = when (currentAudioState) {
                                        VoiceInputState.IDLE -> stringResource(R.string.agent_form_start_recording)
                                        VoiceInputState.RECORDING -> stringResource(R.string.agent_form_stop_recording)
                                        VoiceInputState.TRANSCRIBING -> stringResource(R.string.agent_form_cancel_processing)
                                        VoiceInputState.ERROR -> stringResource(R.string.agent_form_retry_error)
                                    },
                                    tint = when (currentAudioState) {
                                        // Recording and error share the error colour; idle and
                                        // transcribing fall through to primary.
                                        VoiceInputState.RECORDING -> MaterialTheme.colorScheme.error
                                        VoiceInputState.ERROR -> MaterialTheme.colorScheme.error
                                        else -> MaterialTheme.colorScheme.primary
                                    }
                                )
                            }
                        }
                    }
                }

                // Mostrar estado del audio (només si hi ha capacitat d'àudio)
                if (hasAudioCapability) {
                    // The status line depends only on hasAudioCapability and not on audioMode or
                    // permissions, so it can appear even when the button is hidden. IDLE shows
                    // nothing.
                    when (audioState.value) {
                        VoiceInputState.RECORDING -> {
                            // A red dot plus a label marks an active recording.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Default.FiberManualRecord,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = MaterialTheme.colorScheme.error
                                )
                                Text(stringResource(R.string.agent_form_recording), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        VoiceInputState.TRANSCRIBING -> {
                            // Shown while the audio is being turned into text.
                            Text(stringResource(R.string.agent_form_processing_audio), style = MaterialTheme.typography.bodySmall)
                        }
                        VoiceInputState.ERROR -> {
                            // Shown in the error colour; the button's Replay icon offers the
                            // reset.
                            Text(
                                text = stringResource(R.string.agent_form_recording_error),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        else -> {}
                    }
                }

                // Cuenta atrás auto-submit (només si hi ha capacitat d'àudio)
                if (hasAudioCapability && autoSubmitCountdown.value > 0f) {
                    // Appears while the countdown is positive. The number shows one decimal in the
                    // default locale, so 2.46 becomes "2.5". The bar fills as time runs out: with
                    // a delay of 5 and 2 remaining, progress is 1 − 2/5 = 0.6.
                    Column(
                        modifier = Modifier.padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Número gran
                        Text(
                            text = String.format("%.1f", autoSubmitCountdown.value),
                            style = MaterialTheme.typography.displayMedium,
                            color = MaterialTheme.colorScheme.primary
                        )

                        // Barra de progrés
                        LinearProgressIndicator(
                            progress = { 1f - (autoSubmitCountdown.value / autoSubmitDelay.value) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 32.dp)
                        )

                        // Text
                        Text(
                            text = stringResource(R.string.agent_form_auto_sending),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onPrimaryContainer
                        )

                        // Instrucció
                        Text(
                            text = stringResource(R.string.agent_form_tap_to_edit),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
                        )
                    }
                }
            }

                    // Botó Enviar
                    Button(
                        onClick = {
                            if (inputText.value.isNotBlank() && !isSubmitting.value) {
                                // The flag is set synchronously, before the coroutine starts. A
                                // second tap then fails the guard, and the next recomposition
                                // disables the button. The button is also disabled during
                                // recording and transcription, which the onClick guard does not
                                // check again.
                                isSubmitting.value = true
                                // The coroutine runs in the caller's scope, so it can be cancelled
                                // along with that scope; the finally block still resets the flag.
                                scope.launch {
                                    try {
                                        // IMPORTANT: Cancelar auto-submit ANTES de enviar
                                        if (autoSubmitCountdown.value > 0f) {
                                            // The countdown is zeroed before the suspending
                                            // submitTask call, so the countdown block is hidden
                                            // for the whole request.
                                            autoSubmitCountdown.value = 0f
                                        }
                                        // A blank title is replaced by the default title from
                                        // resources, while the prompt is sent unchanged. The
                                        // returned Result is only acted on when it succeeds.
                                        val result = viewModel.submitTask(
                                            title = title.value.ifBlank { context.getString(R.string.agent_form_default_title) },
                                            inputText = inputText.value
                                        )
                                        // Neteja inputText sempre (IDLE/RUNNING/PAUSED)
                                        // Nomes neteja title si TERMINAL (completed/failed/cancelled)
                                        result.onSuccess { taskId ->
                                            inputText.value = ""
                                            // Matches on id against the returned taskId
                                            // string. If the list has not yet received the new task,
                                            // newTask is null.
                                            val newTask = tasks.value.find { it.id == taskId }
                                            // The title is cleared only if the new task is already
                                            // in the list and already terminal. A null newTask
                                            // makes all three comparisons false. For example, a
                                            // task found as RUNNING keeps its title for the next
                                            // prompt.
                                            if (newTask?.statusEnum == AgentTaskStatus.COMPLETED || newTask?.statusEnum == AgentTaskStatus.FAILED || newTask?.statusEnum == AgentTaskStatus.CANCELLED) {
                                                title.value = ""
                                            }
                                            // Scroll al principi de la llista (newest first)
                                            // Si ja estem a dalt, forçar un refresc visual perquè l'usuari
                                            // vegi la nova tasca immediatament sense haver de fer scroll
                                            if (listState.firstVisibleItemIndex == 0) {
                                                delay(100)
                                            }
                                            // animateScrollToItem suspends in this same coroutine,
                                            // so isSubmitting stays true until the scroll
                                            // animation finishes.
                                            listState.animateScrollToItem(0)
                                        }
                                    } finally {
                                        // Reached for success, failure and cancellation. On failure
                                        // nothing is cleared, so the title and text stay for a retry.
                                        isSubmitting.value = false
                                    }
                                }
                            }
                        },
                        enabled = inputText.value.isNotBlank() && !isSubmitting.value && audioState.value != VoiceInputState.RECORDING && audioState.value != VoiceInputState.TRANSCRIBING,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // While the request is in flight, a small spinner is placed before the
                        // icon and label inside the same button.
                        if (isSubmitting.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // The Send icon has no description, because the label text next to it
                        // already names the action.
                        Icon(Icons.Default.Send, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        // The label switches together with the spinner, both driven by
                        // isSubmitting.
                        Text(if (isSubmitting.value) stringResource(R.string.agent_form_submitting) else stringResource(R.string.agent_form_submit))
                    }
                }
            }
        }
}

/** True while the system may hold this app back in the background (no battery-optimisation exemption). */
internal fun isBatteryOptimizationEnabled(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) != true
