/*
 * Builds the agent screen, where the user writes or dictates a task, sends it to the view model
 * and watches the task list update. Every value from the view model is collected as Compose state;
 * local state holds the form fields, the expanded card and a countdown for voice auto-submit.
 * One-shot view model streams (a new task, a status change, transcribed text) are collected in
 * effects that start once and then play a beep, expand a card, speak a status or append dictated
 * text. In audio mode, a recording that ends transcribing with text in the input starts a
 * countdown that sends the task unless it is cancelled first. Each task is drawn by AgentTaskCard,
 * whose header buttons depend on status, and nextTaskNumber gives a default title of the form
 * "Task NN".
 */
package ch.inss.aimobile.ui.screen.agent

import android.Manifest
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.AgentTask
import ch.inss.aimobile.data.util.DateUtils
import ch.inss.aimobile.ui.components.ConnectionStatusBanner
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Both opt-ins are needed: TopAppBar is experimental in Material 3, and rememberPermissionState is
 * experimental in Accompanist.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun AgentScreen(
    viewModel: AgentViewModel,
    onBack: () -> Unit,
) {
    val tasks by viewModel.tasks.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val error by viewModel.error.collectAsState()
    val reconnectState by viewModel.reconnectState.collectAsState()
    val audioState by viewModel.audioState.collectAsState()
    val transcriptionLanguage by viewModel.transcriptionLanguage.collectAsState()
    val transcriptionTranslate by viewModel.transcriptionTranslate.collectAsState()
    val audioMode by viewModel.audioMode.collectAsState()
    val autoSubmitDelay by viewModel.autoSubmitDelay.collectAsState()
    val context = LocalContext.current
    // The generator is created once per composition at volume 60 of 100. runCatching turns a
    // failed audio setup into null, so every beep becomes a no-op instead of a crash.
    val toneGenerator = remember { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 60) }.getOrNull() }
    // The generator holds a native audio resource, and releasing it when the screen leaves
    // composition frees it. Keying on Unit means it is released only once, at the end.
    DisposableEffect(Unit) { onDispose { toneGenerator?.release() } }
    // Each beep is a 120 ms proportional beep tone. The lambda is remembered against the
    // generator, so the effects that capture it keep a stable reference.
    val playBeep: () -> Unit = remember(toneGenerator) {{ toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }}
    val hasAudioCapability = viewModel.hasAudioCapability
    var showAudioSettings by remember { mutableStateOf(false) }
    // Seconds left before auto-submit; null means no countdown is running. Both the countdown row
    // and the loop below check for null, so setting it to null from anywhere stops the send.
    var autoSubmitCountdown by remember { mutableStateOf<Float?>(null) }
    // Holds the audio state from the previous effect run, so the auto-submit effect can tell a
    // TRANSCRIBING to IDLE change from any other arrival at IDLE.
    var prevAudioState by remember { mutableStateOf(VoiceInputState.IDLE) }

    // The permission state is created only on devices with audio capability. Elsewhere it stays
    // null, and the mic row that reads it is never shown.
    val micPermissionState = if (hasAudioCapability) {
        rememberPermissionState(Manifest.permission.RECORD_AUDIO)
    } else null

    var title by remember { mutableStateOf("") }
    var inputText by remember { mutableStateOf("") }
    // At most one task card is expanded at a time. Null means all cards are collapsed.
    var expandedTaskId by remember { mutableStateOf<String?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    // The form starts open and collapses after each submit, which gives the task list more room.
    var formExpanded by remember { mutableStateOf(true) }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    val taskCount = tasks.size

    // This is keyed on the newest task, not the list contents, so status changes within existing
    // tasks and older tasks loaded at the end do not move the list. Only a new task on top scrolls
    // it back to the top.
    LaunchedEffect(tasks.firstOrNull()?.id) {
        // taskCount is read from this composition, so an effect started by an emptied list does
        // not try to scroll an empty list.
        if (taskCount > 0) {
            listState.animateScrollToItem(0)
        }
    }

    // Loads the first page once when the screen enters composition. Later pages come from the
    // load-more footer at the end of the list.
    LaunchedEffect(Unit) {
        viewModel.loadTasks()
    }

    // Runs for the life of the screen. Each newly created task id beeps and becomes the expanded
    // card, which collapses whichever card was open before.
    LaunchedEffect(Unit) {
        viewModel.taskCreated.collect { id ->
            playBeep()
            expandedTaskId = id
        }
    }

    // Status codes mapped to localized labels, built in composition because stringResource is only
    // callable there. The spoken status in the effect below uses this map and falls back to the
    // raw code for unknown statuses.
    val statusLabels = mapOf(
        "WAITING" to stringResource(R.string.agent_status_waiting),
        "QUEUED" to stringResource(R.string.agent_status_queued),
        "PENDING" to stringResource(R.string.agent_status_pending),
        "IN_PROGRESS" to stringResource(R.string.agent_status_in_progress),
        "COMPLETED" to stringResource(R.string.agent_status_completed),
        "FAILED" to stringResource(R.string.agent_status_failed),
        "CANCELLED" to stringResource(R.string.agent_status_cancelled),
    )
    // Every status change beeps. In audio mode it also speaks "title, status label" and passes the
    // summary, which may be null, along to the view model.
    LaunchedEffect(Unit) {
        viewModel.taskStatusChanged.collect { task ->
            playBeep()
            // audioMode is a delegated State value, so this read takes the current setting at the
            // time of the change, not the value from the first composition.
            if (audioMode) {
                viewModel.speakStatusChange("${task.title}, ${statusLabels[task.status] ?: task.status}", task.summary)
            }
        }
    }

    // Appends each transcription to whatever is in the input. Reading inputText and title here
    // gets their current values, so typed text and earlier dictation are kept.
    LaunchedEffect(Unit) {
        viewModel.transcribedText.collect { text ->
            val cur = inputText
            // A space is inserted only when the text so far is non-blank and does not already end
            // in one. For example, "buy milk" plus "and eggs" gives "buy milk and eggs", and an
            // empty input takes the text as is.
            inputText = if (cur.isBlank() || cur.endsWith(" ")) "$cur$text" else "$cur $text"
            // Dictation into an untitled form fills in the next free "Task NN" title, so the form
            // can be sent without typing a title.
            if (title.isBlank()) {
                title = "Task ${nextTaskNumber(tasks)}"
            }
        }
    }

    // Auto-submit countdown: transcribing → idle (with text) → countdown → submit
    LaunchedEffect(audioState) {
        // The previous state is swapped out before any early return, so the next run always
        // compares against this one.
        val was = prevAudioState
        prevAudioState = audioState
        // A change of state ends the countdown of the previous run, so its row goes too.
        autoSubmitCountdown = null
        // The four guards make the countdown start only in audio mode, only on the step from
        // TRANSCRIBING straight to IDLE, and only with non-blank input. Any other change just
        // leaves the countdown cleared.
        if (!audioMode) return@LaunchedEffect
        if (was != VoiceInputState.TRANSCRIBING) return@LaunchedEffect
        if (audioState != VoiceInputState.IDLE) return@LaunchedEffect
        if (inputText.isBlank()) return@LaunchedEffect
        if (title.isBlank()) {
            title = "Task ${nextTaskNumber(tasks)}"
        }
        // autoSubmitDelay is in seconds. For example, 3.0 gives about 30 ticks of 100 ms before
        // the send.
        autoSubmitCountdown = autoSubmitDelay
        // The loop stops once the value is at or below 0.05 instead of exactly 0, so leftover
        // float error from repeated 0.1 subtraction cannot add an extra tick. A delay of 0.05 or
        // less skips the loop and sends at once. If audioState changes, this coroutine is
        // cancelled inside delay, and nothing is sent.
        while (autoSubmitCountdown != null && autoSubmitCountdown!! > 0.05f) {
            delay(100)
            autoSubmitCountdown = autoSubmitCountdown?.minus(0.1f)?.coerceAtLeast(0f)
        }
        // A non-null value here means neither Cancel nor Send nor the Create button cleared the
        // countdown while it ran. Each of those sets it to null, which makes the loop exit and
        // skips this send.
        if (autoSubmitCountdown != null) {
            autoSubmitCountdown = null
            viewModel.createTask(title.trim(), inputText.trim())
            // The scroll is launched in the screen's own scope because the form state is reset
            // right after. The task-created collector also expands the new card once the view
            // model reports its id.
            scope.launch { listState.animateScrollToItem(0) }
            title = ""
            inputText = ""
            formExpanded = false
        }
    }

    // Remembered so the snackbar queue survives recomposition and the error effect shows into the
    // same host.
    val snackbarHostState = remember { SnackbarHostState() }

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // error cleared. Clearing sets error to null, which restarts this effect with nothing to show.
    // A new error during display cancels this run and shows the new message.
    LaunchedEffect(error) {
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.agent_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.cd_back),
                        )
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // The banner reads the view model's reconnect state and lets the user start another
        // connection attempt.
        ConnectionStatusBanner(reconnectState = reconnectState, onRetry = { viewModel.retryConnect() })
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Card {
                Column(modifier = Modifier.padding(12.dp)) {
                    // The whole header row toggles the form, so the form can also be reopened by
                    // hand after a submit collapses it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { formExpanded = !formExpanded },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.agent_new_task),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Icon(
                            imageVector = if (formExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = stringResource(R.string.agent_toggle_form_cd),
                        )
                    }
                    // The audio controls, the countdown and the settings dialog are all inside the
                    // collapsible form. Collapsing it hides the countdown row, but the countdown
                    // keeps running in its effect.
                    if (formExpanded) {
                        Spacer(modifier = Modifier.height(8.dp))

                        if (hasAudioCapability) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(
                                    modifier = Modifier.clickable { showAudioSettings = !showAudioSettings },
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Icon(
                                        Icons.Filled.RecordVoiceOver,
                                        null,
                                        modifier = Modifier.size(16.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Text(
                                        stringResource(R.string.agent_speech_to_text),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Icon(
                                        Icons.Filled.Settings,
                                        stringResource(R.string.cd_configure_stt),
                                        modifier = Modifier.size(14.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }

                                // The mic button is offered only once RECORD_AUDIO is granted.
                                // Otherwise a Grant button asks for the permission through the
                                // same state object, which updates this check when the user
                                // answers.
                                if (micPermissionState?.status?.isGranted == true) {
                                    MicButton(
                                        audioState = audioState,
                                        slotId = -1,
                                        onStart = { viewModel.startRecording(context) },
                                        onStop = { viewModel.stopRecordingAndTranscribe() },
                                        disabled = false,
                                    )
                                } else {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        Icon(
                                            Icons.Filled.MicOff, null,
                                            modifier = Modifier.size(16.dp),
                                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                        Button(
                                            onClick = { micPermissionState?.launchPermissionRequest() },
                                            shape = MaterialTheme.shapes.small,
                                            colors = ButtonDefaults.buttonColors(),
                                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                            modifier = Modifier.height(28.dp),
                                        ) {
                                            Text(
                                                stringResource(R.string.btn_grant),
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                    }
                                }
                            }

                            // The countdown row is shown only while auto-submit is pending. Its
                            // two buttons either drop the pending send or send now.
                            if (autoSubmitCountdown != null) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Icon(Icons.Filled.RecordVoiceOver, null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                                        Spacer(modifier = Modifier.width(4.dp))
                                        // The remaining seconds are rounded for display. For
                                        // example, 2.96 shows as 3, and 0.4 shows as 0.
                                        Text(
                                            stringResource(R.string.agent_countdown, autoSubmitCountdown?.roundToInt() ?: 0),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // Clearing the countdown keeps the title and input, so the
                                        // user can edit them and send by hand.
                                        TextButton(onClick = { autoSubmitCountdown = null }) {
                                            Text(stringResource(R.string.btn_cancel), style = MaterialTheme.typography.labelSmall)
                                        }
                                        // Sends at once with the same steps as the timed path.
                                        // Clearing the countdown first stops the running loop from
                                        // sending the task a second time.
                                        TextButton(onClick = {
                                            autoSubmitCountdown = null
                                            viewModel.createTask(title.trim(), inputText.trim())
                                            scope.launch { listState.animateScrollToItem(0) }
                                            title = ""
                                            inputText = ""
                                            formExpanded = false
                                        }) {
                                            Text(stringResource(R.string.btn_send), style = MaterialTheme.typography.labelSmall)
                                        }
                                    }
                                }
                            }

                            if (showAudioSettings) {
                                TranscriptionSettingsModal(
                                    onDismiss = { showAudioSettings = false },
                                    language = transcriptionLanguage,
                                    audioMode = audioMode,
                                    autoSubmitDelay = autoSubmitDelay,
                                    onLanguageChange = { viewModel.setTranscriptionLanguage(it) },
                                    onAudioModeChange = { viewModel.updateAudioMode(it) },
                                    onAutoSubmitDelayChange = { viewModel.updateAutoSubmitDelay(it) },
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                        }

                        OutlinedTextField(
                            value = title,
                            onValueChange = { title = it },
                            label = { Text(stringResource(R.string.agent_title_label)) },
                            placeholder = { Text(stringResource(R.string.agent_title_placeholder)) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedTextField(
                            value = inputText,
                            onValueChange = { inputText = it },
                            label = { Text(stringResource(R.string.agent_input)) },
                            placeholder = { Text(stringResource(R.string.agent_input_placeholder)) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                            minLines = 5,
                            maxLines = 10,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Both fields must contain non-whitespace text. Submitted values are
                        // trimmed, so a title like "  x  " is sent as "x".
                        val canSubmit = title.isNotBlank() && inputText.isNotBlank()
                        Button(
                            onClick = {
                                if (!canSubmit) return@Button
                                // Ends a running auto-submit countdown, so it sends nothing after this.
                                autoSubmitCountdown = null
                                isSubmitting = true
                                viewModel.createTask(title.trim(), inputText.trim())
                                scope.launch { listState.animateScrollToItem(0) }
                                title = ""
                                inputText = ""
                                formExpanded = false
                                isSubmitting = false
                            },
                            enabled = canSubmit && !isSubmitting,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            if (isSubmitting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                            }
                            Text(stringResource(R.string.btn_create))
                        }
                    }
                }
            }

            Text(
                stringResource(R.string.agent_tasks_section),
                style = MaterialTheme.typography.titleMedium,
            )

            // The spinner shows only for the first load. Once tasks exist, loading more keeps the
            // list visible and shows progress in the footer instead.
            when {
                isLoading && tasks.isEmpty() -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                tasks.isEmpty() -> {
                    Text(
                        stringResource(R.string.agent_no_tasks),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    // weight(1f) gives the list the height left under the form, so it scrolls
                    // inside that space. The same listState is scrolled to the top after each
                    // submit and when a new task arrives.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        state = listState,
                    ) {
                        // Items are keyed by task id, so card state follows a task when the list
                        // changes, and ids must be unique because duplicate keys make LazyColumn
                        // throw. Tapping an open card collapses it. onSpeak drops null text before
                        // calling the view model, and onCopy puts the answer on the system
                        // clipboard as plain text labelled "answer".
                        items(
                            tasks,
                            key = { it.id },
                        ) { task ->
                            AgentTaskCard(
                                task = task,
                                expanded = expandedTaskId == task.id,
                                onToggle = {
                                    expandedTaskId = if (expandedTaskId == task.id) null else task.id
                                },
                                onCancel = {
                                    viewModel.cancelTask(task.id)
                                },
                                onDelete = {
                                    viewModel.deleteTask(task.id)
                                },
                                onRetry = {
                                    viewModel.retryTask(task.id)
                                },
                                onSpeak = { it?.let(viewModel::speakAnswer) },
                                onCopy = { text ->
                                    val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    cm.setPrimaryClip(android.content.ClipData.newPlainText("answer", text))
                                },
                            )
                        }
                        // The footer is a list item after the tasks, so it appears only once the
                        // user scrolls to the end. It is disabled while a load runs, so one tap
                        // gives one request.
                        if (hasMore) {
                            item {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                                    horizontalArrangement = Arrangement.Center,
                                ) {
                                    // While loading, the label is replaced by a small spinner
                                    // inside the disabled button.
                                    TextButton(
                                        onClick = { viewModel.loadMore() },
                                        enabled = !isLoading,
                                    ) {
                                        if (isLoading) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(16.dp),
                                                strokeWidth = 2.dp,
                                            )
                                        } else {
                                            Text(stringResource(R.string.agent_load_older))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    }
}

/** Derives the next task number from existing tasks matching "Task NN" pattern */
internal fun nextTaskNumber(tasks: List<AgentTask>): String {
    // The title must be exactly "Task" followed by a space and digits. "Task 7" matches, but "task
    // 7", "Task 7a" and "My Task 7" are ignored.
    val pattern = Regex("""^Task (\d+)$""")
    // Digit strings too large for an Int become null through toIntOrNull and are skipped. With no
    // matching titles, the maximum falls back to 0, so the first number is "01".
    val maxNum = tasks.mapNotNull { task ->
        pattern.matchEntire(task.title)?.groupValues?.get(1)?.toIntOrNull()
    }.maxOrNull() ?: 0
    // padStart pads only to two digits. For example, titles "Task 07" and "Task 12" give "13", and
    // "Task 99" gives "100".
    return (maxNum + 1).toString().padStart(2, '0')
}

/**
 * Composable because stringResource needs composition. It is called from the chip label of each
 * card.
 */
@Composable
private fun statusLabel(status: String): String {
    // Unknown status codes are shown unchanged, so a new server status still gets a readable
    // label.
    return when (status) {
        "QUEUED" -> stringResource(R.string.agent_status_queued)
        "CANCELLED" -> stringResource(R.string.agent_status_cancelled)
        "IN_PROGRESS" -> stringResource(R.string.agent_status_in_progress)
        "PENDING" -> stringResource(R.string.agent_status_pending)
        "COMPLETED" -> stringResource(R.string.agent_status_completed)
        "WAITING" -> stringResource(R.string.agent_status_waiting)
        "FAILED" -> stringResource(R.string.agent_status_failed)
        else -> status
    }
}

/**
 * Draws one task as a card. The header shows title, status chip, creation time and actions that
 * depend on status; the body, shown only when expanded, shows input, summary and answer. All
 * actions go through callbacks, so the card keeps no state of its own.
 */
@Composable
private fun AgentTaskCard(
    task: AgentTask,
    expanded: Boolean,
    onToggle: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    onSpeak: (String?) -> Unit,
    onCopy: (String?) -> Unit,
) {
    // Unknown statuses use the outline colour, the same as PENDING and CANCELLED. The chip uses
    // this colour at 15% alpha for its background and at full strength for its label.
    val statusColor = when (task.status) {
        "PENDING" -> MaterialTheme.colorScheme.outline
        "QUEUED" -> MaterialTheme.colorScheme.error
        "IN_PROGRESS" -> MaterialTheme.colorScheme.primary
        "COMPLETED" -> MaterialTheme.colorScheme.tertiary
        "CANCELLED" -> MaterialTheme.colorScheme.outline
        "WAITING" -> MaterialTheme.colorScheme.secondary
        "FAILED" -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.outline
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        // The header row ignores taps while the task is waiting, so a waiting card cannot be
        // expanded or collapsed from here.
        Column(modifier = Modifier.padding(12.dp)) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !task.isWaiting) { onToggle() },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = task.title,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chip has an empty click handler and only shows the status. A waiting
                        // task gets a trailing ellipsis, for example "Waiting…".
                        SuggestionChip(
                            onClick = {},
                            label = { 
                                Text(
                                    if (task.isWaiting) "${statusLabel(task.status)}…"
                                    else statusLabel(task.status)
                                ) 
                            },
                            colors = SuggestionChipDefaults.suggestionChipColors(
                                containerColor = statusColor.copy(alpha = 0.15f),
                                labelColor = statusColor,
                            ),
                        )
                        // The time is shown only when createdAt is non-empty, so
                        // DateUtils.formatLocal never receives an empty value.
                        if (task.createdAt.isNotEmpty()) {
                            Text(DateUtils.formatLocal(task.createdAt),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header actions follow one precedence. A waiting task shows only a
                    // spinner; a queued task can be retried or removed; any other task gets Cancel
                    // when PENDING and Delete when terminal.
                    if (task.isWaiting) {
                        // Waiting spinner
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp).padding(end = 4.dp),
                            color = statusColor,
                            strokeWidth = 2.dp,
                        )
                    } else if (task.isQueued) {
                        // Retry a queued task
                        IconButton(onClick = onRetry) {
                            ch.inss.aimobile.ui.components.RetryIcon(tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Remove a queued task
                        IconButton(onClick = onDelete) {
                            ch.inss.aimobile.ui.components.ClearIcon(tint = MaterialTheme.colorScheme.outline)
                        }
                        Icon(
                            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = stringResource(R.string.agent_toggle_details_cd),
                        )
                    } else {
                        // Cancel is offered only for PENDING. Other running statuses, such as
                        // IN_PROGRESS, show just the expand arrow.
                        if (task.status == "PENDING") {
                            IconButton(onClick = onCancel) {
                                Icon(
                                    Icons.Filled.Cancel,
                                    contentDescription = stringResource(R.string.agent_cancel_task_cd),
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        // Delete is shown for terminal tasks, so a task that may still change on
                        // the server is not removed from this branch.
                        if (task.isTerminal) {
                            IconButton(onClick = onDelete) {
                                Icon(
                                    Icons.Filled.Clear,
                                    contentDescription = stringResource(R.string.agent_delete_task_cd),
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                        Icon(
                            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = stringResource(R.string.agent_toggle_details_cd),
                        )
                    }
                }
            }

            // Expanded details
            if (expanded) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                // Input
                Text(
                    stringResource(R.string.agent_detail_input),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                SelectionContainer {
                    Text(
                        text = task.inputText,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }

                // Summary
                Text(
                    stringResource(R.string.agent_detail_summary),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A non-blank summary is shown. A running task with no summary shows a faded
                // pending note, and a terminal task with no summary leaves only the label.
                if (!task.summary.isNullOrBlank()) {
                    Text(
                        text = task.summary!!,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                } else if (!task.isTerminal) {
                    Text(
                        stringResource(R.string.agent_detail_pending),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }

                // Answer
                Text(
                    if (task.status == "FAILED") stringResource(R.string.agent_detail_error)
                    else stringResource(R.string.agent_detail_answer),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The copy and speak buttons appear only when there is an answer. For FAILED tasks
                // the label above says error, and the answer text is shown under it.
                if (!task.answerText.isNullOrBlank()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(0.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onCopy receives the raw answer, which this branch has already
                            // checked is non-blank.
                            IconButton(onClick = { onCopy(task.answerText) }, modifier = Modifier.size(28.dp)) {
                                ch.inss.aimobile.ui.components.CopyIcon(tint = MaterialTheme.colorScheme.onSurfaceVariant, contentDescription = stringResource(R.string.cd_copy_answer))
                            }
                            Spacer(modifier = Modifier.width(4.dp))
                            // The summary is spoken when not blank, otherwise the full answer.
                            IconButton(onClick = { onSpeak(task.summary?.takeIf { it.isNotBlank() } ?: task.answerText) }, modifier = Modifier.size(28.dp)) {
                                ch.inss.aimobile.ui.components.SoundIcon(tint = MaterialTheme.colorScheme.onSurfaceVariant, contentDescription = stringResource(R.string.cd_read_summary))
                            }
                        }
                    }
                    // SelectionContainer lets the user select and copy part of the answer, not
                    // just all of it through the button.
                    SelectionContainer {
                        Text(
                            text = task.answerText!!,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }
                } else if (!task.isTerminal) {
                    // A running task with no answer yet shows the faded pending note. A terminal
                    // task without an answer shows nothing under the label.
                    Text(
                        stringResource(R.string.agent_detail_pending),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    )
                }
            }
        }
    }
}
