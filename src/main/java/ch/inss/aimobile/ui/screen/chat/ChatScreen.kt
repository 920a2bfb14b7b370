/*
 * Shows the chat screen. It reads the ViewModel's state flows as Compose state and keeps the input
 * text, the auto-submit countdown and the previous-value trackers locally. Its effects chain the
 * voice loop: finished transcriptions are appended to the input. When transcription or speech
 * output ends in audio mode, a countdown sends the text. When a response stream ends, recording
 * starts again. The tab index and the ViewModel mode are linked through the MODES list, and taps
 * on the tabs, mic, send and settings go back to the ViewModel.
 */
package ch.inss.aimobile.ui.screen.chat

import android.Manifest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.ChatMessage
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.ui.components.AudioSettingsPanel
import ch.inss.aimobile.ui.components.AutoSubmitCountdown
import ch.inss.aimobile.ui.components.ConnectionStatusBanner
import ch.inss.aimobile.ui.components.ResendMessageBanner
import ch.inss.aimobile.ui.components.StreamingText
import ch.inss.aimobile.ui.theme.AssistantBubble
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import kotlinx.coroutines.delay

// Reihenfolge der Tabs — muss mit TabRow-Anzeige übereinstimmen
private val MODES = listOf("chat", "docs", "dev")

/**
 * Entry composable for the chat route; every ViewModel flow collected below triggers recomposition
 * on change, and the LaunchedEffects further down compare those values with the remembered
 * previous ones to react only to transitions.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun ChatScreen(
    onBack: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel()
) {
    val messages by viewModel.messages.collectAsState()
    val isStreaming by viewModel.isStreaming.collectAsState()
    val isTtsSpeaking by viewModel.isTtsSpeaking.collectAsState()
    val error by viewModel.error.collectAsState()
    val filterList by viewModel.filterList.collectAsState()
    val filterOr by viewModel.filterOr.collectAsState()
    // Input text lives in the composition, not in the ViewModel, so the transcription collector,
    // both countdown effects, the text field and the send button all read and write this one
    // variable.
    var inputText by remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val currentMode by viewModel.mode.collectAsState()
    // Label order must match MODES, because the tab index is used both to pick a label here and to
    // pick the mode string sent to updateMode.
    val modeLabels = listOf(
        stringResource(R.string.chat_tab_chat),
        stringResource(R.string.chat_tab_docs),
        stringResource(R.string.chat_tab_dev)
    )
    // An unknown mode gives indexOf -1, which coerceAtLeast turns into tab 0; remember has no key,
    // so later mode changes reach the tabs only through the LaunchedEffect(currentMode) below.
    val selectedTab = remember { mutableIntStateOf(MODES.indexOf(currentMode).coerceAtLeast(0)) }
    val chatSaved by viewModel.chatSaved.collectAsState()

    // Audio / recording state
    val audioState by viewModel.audioState.collectAsState()
    val transcriptionLanguage by viewModel.transcriptionLanguage.collectAsState()
    val transcriptionTranslate by viewModel.transcriptionTranslate.collectAsState()
    val translateOnly by viewModel.translateOnly.collectAsState()
    val audioMode by viewModel.audioMode.collectAsState()
    val autoSubmitDelay by viewModel.autoSubmitDelay.collectAsState()
    val reconnectState by viewModel.reconnectState.collectAsState()
    val pendingStream by viewModel.pendingStream.collectAsState()
    val context = LocalContext.current
    // Plain properties read once per composition rather than collected flows; they decide whether
    // the mic controls and the agent switch exist at all.
    val hasAudioCapability = viewModel.hasAudioCapability
    val hasAgentCapability = viewModel.hasAgentCapability
    val agentEnabled by viewModel.agentEnabled.collectAsState()
    val autocorrectDisabled by viewModel.autocorrectDisabled.collectAsState()
    var showAudioSettings by remember { mutableStateOf(false) }
    // Null means no countdown; a non-null value is the seconds left, and setting it to null from
    // typing, the cancel button or a manual send ends the countdown loops because they test for
    // null on every tick.
    var autoSubmitCountdown by remember { mutableStateOf<Float?>(null) }
    // These trackers hold the value seen by the previous run of their effect, since a
    // LaunchedEffect only receives the current key and needs the old one to detect a transition.
    var prevAudioState by remember { mutableStateOf(VoiceInputState.IDLE) }
    var prevIsStreaming by remember { mutableStateOf(false) }
    var prevTtsSpeaking by remember { mutableStateOf(false) }
    // Null when the device has no audio capability; the mic button is only composed in the capable
    // case, so the null branches below are not reached from the UI.
    val micPermissionState = if (hasAudioCapability) rememberPermissionState(Manifest.permission.RECORD_AUDIO) else null
    // Resolved here because stringResource is composable and cannot be called inside the snackbar
    // effect's coroutine.
    val chatSavedMessage = stringResource(R.string.chat_saved_snackbar)

    // Collect live transcription results from SharedFlow and append to input field
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is composed; each result is appended with one space, so
        // "Hello" plus "world" becomes "Hello world", while a blank field is replaced outright.
        viewModel.transcribedText.collect { text ->
            inputText = if (inputText.isBlank()) text else "$inputText $text"
        }
    }

    // After transcription completes: auto-submit countdown in AudioMode (skip in translate-only mode)
    LaunchedEffect(audioState) {
        // Captured before the tracker is overwritten, and the tracker is updated before the early
        // returns so it stays current even while audio mode is off.
        val wasTranscribing = prevAudioState == VoiceInputState.TRANSCRIBING
        prevAudioState = audioState
        if (!audioMode || translateOnly) return@LaunchedEffect
        if (!wasTranscribing) return@LaunchedEffect
        // Only the TRANSCRIBING to IDLE step starts a countdown, and only if speech output is
        // silent and there is text to send.
        if (audioState == VoiceInputState.IDLE && !isTtsSpeaking && inputText.isNotBlank()) {
            // With a delay of 3.0 the loop subtracts 0.1 every 100 ms, about 30 ticks; the 0.05
            // threshold absorbs float drift that would keep an exact zero test from being met, and
            // a delay of 0 or less skips the loop and sends at once.
            autoSubmitCountdown = autoSubmitDelay
            while (autoSubmitCountdown != null && autoSubmitCountdown!! > 0.05f) {
                delay(100)
                autoSubmitCountdown = autoSubmitCountdown?.let { (it - 0.1f).coerceAtLeast(0f) }
            }
            // Still non-null only if nobody cancelled during the loop; a change of audioState
            // restarts this effect and cancels the coroutine during delay, so that run never
            // reaches the send.
            if (autoSubmitCountdown != null) {
                autoSubmitCountdown = null
                viewModel.sendMessage(inputText)
                inputText = ""
            }
        }
    }

    // After TTS finishes (TTS → IDLE transition): auto-submit countdown — skip in translate-only mode
    LaunchedEffect(isTtsSpeaking) {
        // Same transition scheme as the transcription effect, keyed on the speech-output flag, so
        // text that arrived while the reply was being spoken is sent once speaking stops.
        val wasSpeaking = prevTtsSpeaking
        prevTtsSpeaking = isTtsSpeaking
        if (!audioMode || translateOnly) return@LaunchedEffect
        if (!wasSpeaking) return@LaunchedEffect
        if (!isTtsSpeaking && audioState == VoiceInputState.IDLE && inputText.isNotBlank()) {
            autoSubmitCountdown = autoSubmitDelay
            // Identical countdown to the transcription case: 0.1 per 100 ms, stopping at or below
            // 0.05, and cancelled by a null value or by a restart of this effect.
            while (autoSubmitCountdown != null && autoSubmitCountdown!! > 0.05f) {
                delay(100)
                autoSubmitCountdown = autoSubmitCountdown?.let { (it - 0.1f).coerceAtLeast(0f) }
            }
            if (autoSubmitCountdown != null) {
                autoSubmitCountdown = null
                viewModel.sendMessage(inputText)
                inputText = ""
            }
        }
    }

    // After AI response completes: auto-start recording in AudioMode
    // Triggers when streaming just STOPPED AND TTS is not speaking (IDLE + no TTS)
    LaunchedEffect(isStreaming, isTtsSpeaking) {
        // This effect also reruns when isTtsSpeaking changes. In audio mode a finished stream
        // stays in prevIsStreaming until a run with TTS silent has decided on the auto start, so
        // speech that starts or ends after the stream still leads to the recording.
        val wasStreaming = prevIsStreaming
        // Example in audio mode: the stream ends while speech is playing, so this run keeps the
        // flag true and does nothing; when speech stops the effect reruns, sees wasStreaming true
        // and isStreaming false, and goes on to start recording. Outside audio mode the flag
        // simply mirrors isStreaming.
        prevIsStreaming = isStreaming || (wasStreaming && audioMode)
        if (!audioMode) return@LaunchedEffect
        if (!wasStreaming || isStreaming) return@LaunchedEffect
        // Both streaming done AND TTS done → start recording automatically
        if (!isTtsSpeaking && audioState == VoiceInputState.IDLE) {
            // The flag is cleared only after the pause, so a later speech change does not start a
            // second recording; the states are checked again because audioState is not a key and
            // may have changed during the wait.
            delay(500)
            prevIsStreaming = false
            if (audioState == VoiceInputState.IDLE && !isStreaming && !isTtsSpeaking) {
                viewModel.startRecording(context)
            }
        }
    }

    // Sync TabRow when mode changes externally
    LaunchedEffect(currentMode) {
        // Ignores a mode that is not in MODES, leaving the current tab selected.
        val idx = MODES.indexOf(currentMode)
        if (idx >= 0) selectedTab.intValue = idx
    }

    // Show snackbar when chat is saved
    LaunchedEffect(chatSaved) {
        // showSnackbar suspends until the snackbar is dismissed, so the flag is cleared only after
        // it has been shown; a change of chatSaved in between cancels the run.
        if (chatSaved) {
            snackbarHostState.showSnackbar(chatSavedMessage)
            viewModel.clearSavedFlag()
        }
    }

    // Show snackbar on error
    LaunchedEffect(error) {
        // Same pattern for errors: show, then clear, so one error produces one snackbar.
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    // Scroll to newest message when list changes
    LaunchedEffect(messages.size) {
        // Keyed on the count, not the list, so tokens streaming into an existing message do not
        // restart the scroll. The leading spacer is item 0, so the newest message is item
        // messages.size.
        if (messages.isNotEmpty()) {
            // The trailing spacer sits one index further, so this lands on the last message rather
            // than the very bottom of the list.
            listState.animateScrollToItem(messages.size)
        }
    }

    Scaffold(
        topBar = {
            Column {
                // Title follows the selected tab; an index outside the labels falls back to the
                // app name.
                TopAppBar(
                    title = {
                        Text(
                            modeLabels.getOrElse(selectedTab.intValue) { stringResource(R.string.app_name) },
                            fontWeight = FontWeight.Bold
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                        }
                    },
                    actions = {
                        if (messages.isNotEmpty()) {
                            // Shown only when there are messages, and disabled while a reply is
                            // streaming.
                            IconButton(
                                onClick = { viewModel.saveChat() },
                                enabled = !isStreaming
                            ) {
                                Icon(
                                    Icons.Default.Save,
                                    contentDescription = stringResource(R.string.chat_save_success),
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                        if (messages.isNotEmpty()) {
                            // Clear is offered whenever there are messages, including during
                            // streaming.
                            IconButton(onClick = { viewModel.clearChat() }) {
                                Icon(Icons.Default.DeleteSweep, contentDescription = stringResource(R.string.chat_clear_history))
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                )
                // Mode tabs — fixed below TopAppBar, always visible regardless of scroll state
                TabRow(
                    selectedTabIndex = selectedTab.intValue,
                    containerColor = MaterialTheme.colorScheme.surface
                ) {
                    // A tap updates the local tab at once and tells the ViewModel; MODES and the
                    // labels both have three entries, so the "chat" fallback is not reached.
                    modeLabels.forEachIndexed { index, label ->
                        Tab(
                            selected = selectedTab.intValue == index,
                            onClick = {
                                selectedTab.intValue = index
                                viewModel.updateMode(MODES.getOrElse(index) { "chat" })
                            },
                            text = { Text(label) }
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()  // push content above keyboard
        ) {
            // Connection status banner
            ConnectionStatusBanner(
                reconnectState = reconnectState,
                onRetry = { viewModel.retryConnect() }
            )

            // Resend banner: shown when an interrupted message is waiting
            if (pendingStream != null && reconnectState is ReconnectState.Idle) {
                // Offered only while reconnectState is Idle and an interrupted stream is stored;
                // resend and dismiss are both handled by the ViewModel.
                ResendMessageBanner(
                    onResend = { viewModel.resendPendingMessage() },
                    onDismiss = { viewModel.clearPendingStream() }
                )
            }

            // Agent toggle — only if the agent capability is present
            if (hasAgentCapability && (currentMode == "chat" || currentMode == "dev")) {
                // Agent switch row appears in the chat and dev modes only, and only when the
                // capability exists; its label differs between the two modes.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (currentMode == "dev") "Agent010" else "Agent",
                        color = if (agentEnabled) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Spacer(Modifier.width(8.dp))
                    // The checked state comes from the ViewModel, so the switch moves only after
                    // toggleAgent updates agentEnabled.
                    Switch(
                        checked = agentEnabled,
                        onCheckedChange = { viewModel.toggleAgent(it) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = MaterialTheme.colorScheme.primary,
                            checkedTrackColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                }
            }

            // "or"-Filter Toggle — nur in docs-Tab sichtbar
            if (currentMode == "docs") {
                // Filter row for the docs mode: free-text filter plus the or-combination checkbox,
                // both kept in the ViewModel.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Controlled by the ViewModel's filterList, so every keystroke goes through
                    // updateFilterList before it appears.
                    OutlinedTextField(
                        value = filterList,
                        onValueChange = viewModel::updateFilterList,
                        modifier = Modifier.weight(1f),
                        label = { Text("Filter") },
                        singleLine = true
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The new checked value is ignored; toggleFilterOr flips the stored flag,
                        // and the box follows it.
                        Checkbox(
                            checked = filterOr,
                            onCheckedChange = { viewModel.toggleFilterOr() }
                        )
                        Text(
                            text = stringResource(R.string.chat_filter_or),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // weight(1f) gives the list all height left over after the banners, filter rows,
            // countdown, input row and settings panel.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Leading spacer is item 0, which shifts every message index by one; the scroll
                // effect relies on this.
                item { Spacer(Modifier.height(8.dp)) }

                // Items are keyed by message id so rows keep their state as the list changes;
                // LazyColumn rejects duplicate keys, so ids must be unique. A message still marked
                // as streaming is drawn by StreamingBubble.
                items(messages, key = { it.id }) { message ->
                    if (message.isStreaming) {
                        StreamingBubble(message)
                    } else {
                        MessageBubble(
                            message = message,
                            onRegenerate = null
                        )
                    }
                }

                // Trailing spacer gives the last bubble bottom margin above the input row.
                item { Spacer(Modifier.height(8.dp)) }
            }

            // Auto-submit countdown bar (shown when countdown is active in AudioMode)
            autoSubmitCountdown?.let { remaining ->
                AutoSubmitCountdown(
                    remaining = remaining,
                    total = autoSubmitDelay,
                    onCancel = { autoSubmitCountdown = null },
                    cancelText = stringResource(R.string.countdown_sending, remaining)
                )
            }

            // Input row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Locked while a reply streams or audio is being transcribed; any edit cancels a
                // running countdown so that changed text is not sent automatically.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = {
                        inputText = it
                        autoSubmitCountdown = null  // User typed: cancel countdown
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isStreaming && audioState != VoiceInputState.TRANSCRIBING,
                    placeholder = {
                        Text(
                            if (translateOnly) stringResource(R.string.chat_placeholder_translate_only)
                            else stringResource(R.string.chat_placeholder)
                        )
                    },
                    trailingIcon = if (inputText.isNotEmpty()) {
                        {
                            // Clear button exists only while there is text; it empties the text
                            // and leaves the countdown value as it is.
                            IconButton(onClick = {
                                inputText = ""
                            }) {
                                Icon(
                                    Icons.Default.Clear,
                                    contentDescription = stringResource(R.string.common_clear),
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                    } else null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrect = !autocorrectDisabled
                    ),
                    maxLines = 4
                )

                // Microphone button (only if audio capable)
                if (hasAudioCapability) {
                    // Mic and settings buttons appear only on audio-capable devices, matching the
                    // permission state created above.
                    Spacer(Modifier.width(4.dp))
                    IconButton(
                        onClick = {
                            when (audioState) {
                                // Without permission the tap only launches the request; nothing
                                // here watches the result, so recording starts only on a later
                                // tap.
                                VoiceInputState.IDLE -> {
                                    if (micPermissionState?.status?.isGranted == true) {
                                        viewModel.startRecording(context)
                                    } else {
                                        micPermissionState?.launchPermissionRequest()
                                    }
                                }
                                // Stopping leads to transcription; its result arrives through
                                // transcribedText, and the return to IDLE drives the countdown
                                // effect.
                                VoiceInputState.RECORDING -> viewModel.stopRecordingAndTranscribe()
                                else -> { /* TRANSCRIBING: button disabled */ }
                            }
                        },
                        enabled = !isStreaming && audioState != VoiceInputState.TRANSCRIBING
                    ) {
                        // Icon, label and tint all follow audioState: stop while recording,
                        // mic-off while transcribing, mic otherwise.
                        Icon(
                            imageVector = when (audioState) {
                                VoiceInputState.RECORDING -> Icons.Default.Stop
                                VoiceInputState.TRANSCRIBING -> Icons.Default.MicOff
                                else -> Icons.Default.Mic
                            },
                            contentDescription = when (audioState) {
                                VoiceInputState.RECORDING -> stringResource(R.string.chat_stop_recording)
                                else -> stringResource(R.string.chat_start_recording)
                            },
                            tint = when (audioState) {
                                // Error color marks active recording; while streaming the idle mic
                                // is dimmed to 38% alpha, matching the disabled send icon.
                                VoiceInputState.RECORDING -> MaterialTheme.colorScheme.error
                                VoiceInputState.TRANSCRIBING -> MaterialTheme.colorScheme.onSurfaceVariant
                                else -> if (isStreaming)
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                                else
                                    MaterialTheme.colorScheme.primary
                            }
                        )
                    }

                    // Audio settings expand button
                    Spacer(Modifier.width(2.dp))
                    // Toggles only the local flag that shows the settings panel below the input
                    // row.
                    IconButton(
                        onClick = { showAudioSettings = !showAudioSettings },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            Icons.Default.Tune,
                            contentDescription = if (showAudioSettings)
                                stringResource(R.string.audio_settings_hide)
                            else
                                stringResource(R.string.audio_settings_show),
                            tint = if (showAudioSettings)
                                MaterialTheme.colorScheme.primary
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }

                Spacer(Modifier.width(4.dp))
                // Manual send cancels any countdown before sending, so the text is not sent a
                // second time when the countdown ends; the field is cleared right after.
                IconButton(
                    onClick = {
                        autoSubmitCountdown = null  // Manual send: cancel auto-countdown
                        viewModel.sendMessage(inputText)
                        inputText = ""
                    },
                    enabled = inputText.isNotBlank() && !isStreaming
                ) {
                    // Tint uses the same condition as enabled, so the icon looks dimmed exactly
                    // when the button is disabled.
                    Icon(
                        Icons.Default.Send,
                        contentDescription = stringResource(R.string.common_send),
                        tint = if (inputText.isNotBlank() && !isStreaming)
                            MaterialTheme.colorScheme.primary
                        else
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    )
                }
            }

            // Audio settings panel (collapsible section between input row and keyboard)
            AnimatedVisibility(visible = hasAudioCapability && showAudioSettings) {
                // Each setting is read from and written back to the ViewModel; the panel holds no
                // state of its own.
                AudioSettingsPanel(
                    selectedLanguage = transcriptionLanguage,
                    onLanguageChange = { viewModel.updateTranscriptionLanguage(it) },
                    translateOnly = translateOnly,
                    onTranslateOnlyChange = { viewModel.updateTranslateOnly(it) },
                    audioModeEnabled = audioMode,
                    onAudioModeChange = { viewModel.updateAudioMode(it) },
                    autoSubmitDelay = autoSubmitDelay,
                    onAutoSubmitDelayChange = { viewModel.updateAutoSubmitDelay(it) }
                )
            }
        }
    }
}

/** Assistant bubble that renders the message text as it streams in */
@Composable
private fun StreamingBubble(message: ChatMessage) {
    // Left-aligned row like an assistant bubble, capped at 300 dp wide.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Corners are top-start, top-end, bottom-end, bottom-start, so only the bottom-start
        // corner is tight at 4 dp.
        Surface(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp),
            color = AssistantBubble
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Passes the message's own streaming flag, so the same text component handles both
                // growing and final text.
                StreamingText(text = message.content, isStreaming = message.isStreaming)
            }
        }
    }
}
