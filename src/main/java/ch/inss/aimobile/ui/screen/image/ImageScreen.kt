/*
 * Renders the image generation screen and wires it to ImageViewModel. ViewModel flows are
 * collected as Compose state, while the prompt and the width, height, steps and seed fields are
 * local strings that both the Generate button and the voice auto-submit parse into generateImage
 * arguments. LaunchedEffect blocks keyed on state changes run the side effects: initial loading,
 * copying ViewModel values into the fields, the voice loop (transcription ends, countdown,
 * generation, recording restarts), snackbars and a two-way sync between the history pager and the
 * ViewModel's displayed index. A full-screen viewer opens while the ViewModel holds a selected
 * index, and file-level helpers map its pages back to history entries.
 */
package ch.inss.aimobile.ui.screen.image

import android.Manifest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.model.ImageHistoryItem
import ch.inss.aimobile.data.model.TemplateInfo
import ch.inss.aimobile.data.repository.ReconnectState
import ch.inss.aimobile.data.repository.SettingsRepository
import ch.inss.aimobile.ui.components.AutoSubmitCountdown
import ch.inss.aimobile.ui.components.ConnectionStatusBanner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import java.io.File
import kotlinx.coroutines.delay

/**
 * Image generation screen: prompt and parameter inputs, voice input, template picker,
 * generation status, result pager and history carousel.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class, ExperimentalPermissionsApi::class)
@Composable
fun ImageScreen(
    viewModel: ImageViewModel,
    onBack: () -> Unit
) {
    // Each collectAsState subscribes to a ViewModel flow while the screen is composed. A new value
    // recomposes the screen, and any LaunchedEffect keyed on that value restarts.
    val isGenerating by viewModel.isGenerating.collectAsState()
    val generationStatus by viewModel.generationStatus.collectAsState()
    val currentImageFile by viewModel.currentImageFile.collectAsState()
    val imageHistory by viewModel.imageHistory.collectAsState()
    val error by viewModel.error.collectAsState()
    val showTimeoutPrompt by viewModel.showTimeoutPrompt.collectAsState()
    val selectedImageIndex by viewModel.selectedImageIndex.collectAsState()
    val displayedHistoryIndex by viewModel.displayedHistoryIndex.collectAsState()
    val isLoadingHistory by viewModel.isLoadingHistory.collectAsState()
    // This flow is collected with an explicit initial value, so until it emits, the viewer
    // receives SettingsRepository.DEFAULT_IMAGE_SAVE_PATH.
    val imageSavePath by viewModel.imageSavePath.collectAsState(SettingsRepository.DEFAULT_IMAGE_SAVE_PATH)

    // The host is remembered so it, and any snackbar it is showing, survives recomposition. Both
    // the error effect and the template-failure effect post to it.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Pager state for carousel
    val pagerState = rememberPagerState(pageCount = { imageHistory.size })

    // seed, steps, width and height also key the sync effects below, which rewrite the matching
    // text fields whenever one of them changes.
    val templates by viewModel.templates.collectAsState()
    val isLoadingTemplates by viewModel.isLoadingTemplates.collectAsState()
    val templateLoadFailed by viewModel.templateLoadFailed.collectAsState()
    val selectedTemplate by viewModel.selectedTemplate.collectAsState()
    val seed by viewModel.seed.collectAsState()
    val steps by viewModel.steps.collectAsState()
    val width by viewModel.width.collectAsState()
    val height by viewModel.height.collectAsState()
    // Maps a prompt id to a pair. The viewer callbacks and onToggleKeepPage read the second item
    // as the keep flag, and keepImage and unkeepImage receive the first item.
    val imageRecords by viewModel.imageRecords.collectAsState()
    val keepLoading by viewModel.keepLoading.collectAsState()
    val audioState by viewModel.audioState.collectAsState()
    val transcriptionLanguage by viewModel.transcriptionLanguage.collectAsState()
    val transcriptionTranslate by viewModel.transcriptionTranslate.collectAsState()
    val audioMode by viewModel.audioMode.collectAsState()
    val autoSubmitDelay by viewModel.autoSubmitDelay.collectAsState()
    val reconnectState by viewModel.reconnectState.collectAsState()
    val selectionMode by viewModel.selectionMode.collectAsState()
    val selectedIndices by viewModel.selectedIndices.collectAsState()
    // This is read as a plain property, not collected, so a change to it does not recompose the
    // screen by itself. It gates the permission state, the mic row and the audio settings panel.
    val hasAudioCapability = viewModel.hasAudioCapability
    val context = LocalContext.current

    // Local UI flag flipped by the settings button. The panel below is shown only while it is true
    // and the device has audio capability.
    var showAudioSettings by remember { mutableStateOf(false) }

    // Auto-submit countdown state (machine vocale)
    var autoSubmitCountdown by remember { mutableStateOf<Float?>(null) }
    // prevAudioState and prevIsGenerating hold the value each voice effect saw on its previous
    // run. This lets the effects react to a transition (TRANSCRIBING to IDLE, generating to not
    // generating) rather than to a steady state. Only those effects write them.
    var prevAudioState by remember { mutableStateOf(VoiceInputState.IDLE) }
    var prevIsGenerating by remember { mutableStateOf(false) }

    // The permission state exists only with audio capability. When it is null, the mic handler's
    // ?. call does nothing, and the mic row is not drawn anyway.
    val micPermissionState =
        if (hasAudioCapability) rememberPermissionState(Manifest.permission.RECORD_AUDIO) else null

    // Resolved during composition because stringResource is composable and cannot be called from
    // inside the LaunchedEffect coroutine below.
    val templatesUnavailableMessage = stringResource(R.string.image_templates_unavailable)

    // Load history and templates on first entry
    LaunchedEffect(Unit) {
        // The three loads run in this order once each time the screen enters composition. The Unit
        // key means recomposition does not repeat them.
        viewModel.loadHistory()
        viewModel.fetchTemplates()
        viewModel.loadImageRecords()
    }

    // Prompt local
    var currentPrompt by remember { mutableStateOf("") }

    // Écoute transcribedText : remplace le prompt courant
    LaunchedEffect(Unit) {
        // collect keeps this coroutine suspended for as long as the flow emits, so it needs its
        // own effect and must not share one with the loads above. Each emission replaces the whole
        // prompt. For example, with "a cat" typed and "a dog at night" transcribed, the field
        // shows "a dog at night".
        viewModel.transcribedText.collect { text ->
            currentPrompt = text
        }
    }

    // Settings fields, kept in sync with the ViewModel values
    var widthStr by remember { mutableStateOf("") }
    // These fields are plain text, so blank or partial input such as "" or "51" can be shown while
    // it is being typed. The text, not the ViewModel value, is what Generate and auto-submit
    // parse.
    var heightStr by remember { mutableStateOf("") }
    var stepsStr by remember { mutableStateOf("") }
    var seedStr by remember { mutableStateOf("") }

    // Sync local state when ViewModel values change
    LaunchedEffect(steps) { stepsStr = steps?.toString() ?: "" }
    // Each of these four effects is keyed on one ViewModel value and rewrites its field only when
    // that value changes; null becomes an empty field. For example, typing "512" calls
    // setWidth(512); if width changes as a result, the effect writes back "512", the same text.
    LaunchedEffect(seed) { seedStr = seed?.toString() ?: "" }
    LaunchedEffect(width) { widthStr = width?.toString() ?: "" }
    LaunchedEffect(height) { heightStr = height?.toString() ?: "" }

    // ── Auto-submit vocal (machine vocale) ────────────────────────────────────
    // Détecte fin TRANSCRIBING + mode vocal actif → countdown → génération
    LaunchedEffect(audioState) {
        // The previous state must be read before it is overwritten. The effect restarts on every
        // audioState change, so this comparison tells whether the current run directly follows
        // TRANSCRIBING.
        val wasTranscribing = prevAudioState == VoiceInputState.TRANSCRIBING
        prevAudioState = audioState

        // All four conditions must hold: voice mode is on, the state has just gone from
        // TRANSCRIBING to IDLE, and the prompt just filled by the transcription collector is not
        // blank. Otherwise this run does nothing.
        if (audioMode && wasTranscribing && audioState == VoiceInputState.IDLE && currentPrompt.isNotBlank()) {
            // Démarre le countdown
            autoSubmitCountdown = autoSubmitDelay
            // Counts down by 0.1 every 100 ms and stops at or below 0.05 rather than at 0, because
            // repeated Float subtraction may not land exactly on 0. The Slider below has no
            // valueRange, so the delay lies between 0 and 1. A delay of 1.0 loops about ten times;
            // 0 or 0.05 skips the loop and generates at once. Setting the value to null from the
            // prompt field or the countdown's cancel callback ends the loop early.
            while (autoSubmitCountdown != null && autoSubmitCountdown!! > 0.05f) {
                delay(100)
                autoSubmitCountdown = autoSubmitCountdown?.let { (it - 0.1f).coerceAtLeast(0f) }
            }

            // Génère seulement si le countdown n'a pas été annulé (autoSubmitCountdown = null)
            if (autoSubmitCountdown != null) {
                // Cleared before the call so the countdown row disappears while generation starts.
                autoSubmitCountdown = null
                // The same fields the Generate button parses, restored history entries included.
                viewModel.generateImage(
                    currentPrompt, widthStr.toIntOrNull(), heightStr.toIntOrNull(), selectedTemplate,
                    seedStr.toLongOrNull(), stepsStr.toIntOrNull()
                )
            }
        }
    }

    // ── Drapeau enregistrement continu (machine vocale) ───────────────────────
    // Redémarre l'enregistrement quand la génération se termine, si mode vocal actif
    LaunchedEffect(isGenerating) {
        // Same transition check as the audio effect. It acts only when isGenerating goes from true
        // to false, with voice mode on and no recording or transcription under way.
        val wasGenerating = prevIsGenerating
        prevIsGenerating = isGenerating
        if (audioMode && wasGenerating && !isGenerating && audioState == VoiceInputState.IDLE) {
            // After the 500 ms wait, both values are read again through their state delegates, so
            // a recording or generation started during the wait prevents the restart. A change of
            // isGenerating during the wait also cancels this run by restarting the effect.
            delay(500)
            if (audioState == VoiceInputState.IDLE && !isGenerating) {
                // Restarting here closes the voice loop: record, transcribe, count down, generate,
                // then record again.
                viewModel.startRecording(context)
            }
        }
    }

    // Show errors
    LaunchedEffect(error) {
        // showSnackbar suspends until the message is dismissed or times out, and only then is the
        // error cleared. A different error arriving meanwhile restarts the effect and cancels the
        // current snackbar. Clearing to null allows the same message to be shown again later,
        // since an unchanged key would not rerun the effect.
        error?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearError()
        }
    }

    // Surface template load failure via the snackbar
    LaunchedEffect(templateLoadFailed) {
        // Runs only when the flag changes, so the message appears once when the flag turns true
        // and not again while it stays true.
        if (templateLoadFailed) {
            snackbarHostState.showSnackbar(
                templatesUnavailableMessage,
                duration = SnackbarDuration.Short
            )
        }
    }

    // When the pager moves → update ViewModel
    LaunchedEffect(pagerState.currentPage) {
        // Pager-to-ViewModel half of the sync. Every settled page change, by swipe or by the
        // scrollToPage below, tells the ViewModel which entry is shown. It is skipped while the
        // history is empty, when page 0 names no entry.
        if (imageHistory.isNotEmpty()) viewModel.displayHistoryItem(pagerState.currentPage)
    }

    // ── ViewModel → pager sync ──────────────────────────────────────────────
    // When displayedHistoryIndex changes, scroll the pager to that page.
    LaunchedEffect(displayedHistoryIndex, imageHistory.size) {
        // ViewModel-to-pager half of the sync. It is also keyed on the history size, so a newly
        // added entry with a null index moves the pager to it; with three entries and a null
        // index, idx is 2. The idx != currentPage check stops the two effects from feeding each
        // other: if the ViewModel then reports 2, this effect finds the pager already there and
        // does nothing.
        val idx = displayedHistoryIndex ?: run {
            // null means "last item is latest" — scroll to end
            if (imageHistory.isEmpty()) return@LaunchedEffect
            imageHistory.lastIndex
        }
        if (idx in imageHistory.indices && idx != pagerState.currentPage) {
            pagerState.scrollToPage(idx)
        }
    }

    // Timeout dialog
    if (showTimeoutPrompt) {
        // The empty onDismissRequest means tapping outside the dialog or pressing back leaves it
        // open. It closes only once showTimeoutPrompt turns false.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = { viewModel.continuePolling() }) {
                    Text(stringResource(R.string.check_again))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.cancelGeneration() }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.generation_timeout_title)) },
            text = {
                Text(stringResource(R.string.generation_timeout_message))
            }
        )
    }

    // Image viewer
    selectedImageIndex?.let { selectedIdx ->
        // Build list and index of only images that actually exist
        val viewableImages = imageHistory.mapIndexedNotNull { i, it -> it.imageFile?.let { i to it } }
        // viewableImages pairs each history index with its file and skips entries without a file.
        // For example, history [A with file, B without, C with] gives [(0, A), (2, C)]. Selecting
        // index 2 opens viewer page 1; selecting index 1, which has no file, finds no match and
        // falls back to page 0. If no entry has a file, no viewer is drawn.
        if (viewableImages.isNotEmpty()) {
            val initialPage = viewableImages.indexOfFirst { it.first == selectedIdx }
                .coerceAtLeast(0)
            // The page callbacks below read the history and records at tap time.
            val historyState = rememberUpdatedState(imageHistory)
            // onToggleKeepPage receives these state objects rather than the lists and reads .value
            // when a page is toggled, so it sees history and records as they are at tap time. The
            // other callbacks read imageHistory and imageRecords directly.
            val recordsState = rememberUpdatedState(imageRecords)
            // Every viewer callback receives a viewer page index, which differs from the history
            // index once entries without files are skipped, so each maps it back through
            // viewableImages first. isPageKept yields null when the page, its prompt id or its
            // record is missing, and onDeleteOriginal then does nothing. The page-change callback
            // falls back to selectedIdx.
            ImageViewer(
                imageFiles = viewableImages.map { it.second },
                initialPage = initialPage,
                imageSavePath = imageSavePath,
                onDismiss = { viewModel.clearImageViewer() },
                { pageIdx ->
                    // Show the history item matching the viewer page
                    viewModel.displayHistoryItem(viewableImages.getOrNull(pageIdx)?.first ?: selectedIdx)
                },
                isPageKept = { pageIdx ->
                    // Resolve the record flag for the viewer page
                    val histIdx = viewableImages.getOrNull(pageIdx)?.first
                    val promptId = histIdx?.let { imageHistory.getOrNull(it)?.entry?.promptId }
                    promptId?.let { imageRecords[it]?.second }
                },
                onDeleteOriginal = { pageIdx ->
                    val histIdx = viewableImages.getOrNull(pageIdx)?.first
                    val promptId = histIdx?.let { imageHistory.getOrNull(it)?.entry?.promptId }
                    if (promptId != null && imageRecords[promptId] != null) {
                        // Called only for a prompt id that has an entry in imageRecords.
                        viewModel.deleteOriginal(promptId)
                    }
                },
                onDelete = { pageIdx -> onDeletePage(viewModel, viewableImages, selectedIdx, pageIdx) },
                onKeepToggle = { pageIdx -> onToggleKeepPage(viewableImages, viewModel, historyState, recordsState, pageIdx) },
                keepLoading = keepLoading
            )
        }
    }

    // The content pads itself by the scaffold's bar insets and consumes them. imePadding then adds
    // only the part of the keyboard inset not already covered, so the form rises above the
    // keyboard without double spacing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.image_generation_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_button))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
            Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
        ) {
            // ── Bannière statut connexion ─────────────────────────────────────
            ConnectionStatusBanner(reconnectState, onRetry = { viewModel.retryConnect() })

            // weight(1f) gives this column the height left under the connection banner, so the
            // banner stays fixed while the form scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Prompt
                OutlinedTextField(
                    value = currentPrompt,
                    onValueChange = {
                        currentPrompt = it
                        autoSubmitCountdown = null // annule countdown si saisie manuelle
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.image_prompt_label)) },
                    placeholder = { Text(stringResource(R.string.image_prompt_hint)) },
                    enabled = !isGenerating && audioState != VoiceInputState.TRANSCRIBING,
                    maxLines = 6,
                    minLines = 3
                )

                // Bouton micro (mains-libres)
                if (hasAudioCapability) {
                // The mic and audio-settings buttons exist only with audio capability. The
                // settings panel below checks the same flag, so it cannot open when these buttons
                // are absent.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A tap advances the voice state. In IDLE it starts recording if RECORD_AUDIO
                    // is granted and otherwise requests it; after granting, the user must tap
                    // again. In RECORDING it stops and sends the audio for transcription. Any
                    // other state is ignored. The button is disabled during generation and
                    // transcription.
                    IconButton(
                        onClick = {
                            when (audioState) {
                                VoiceInputState.IDLE ->
                                    if (micPermissionState != null && micPermissionState.status.isGranted)
                                        viewModel.startRecording(context)
                                    else micPermissionState?.launchPermissionRequest()
                                VoiceInputState.RECORDING ->
                                    viewModel.stopRecordingAndTranscribe()
                                else -> {}
                            }
                        },
                        enabled = !isGenerating && audioState != VoiceInputState.TRANSCRIBING
                    ) {
                        // Icon, description and tint all follow audioState: a stop icon in the
                        // error colour while recording, and a mic in the primary colour when idle.
                        Icon(
                            imageVector = when (audioState) {
                                VoiceInputState.RECORDING    -> Icons.Default.Stop
                                VoiceInputState.TRANSCRIBING -> Icons.Default.PlayArrow // hidden via enabled=false
                                else                         -> Icons.Default.Mic
                            },
                            contentDescription = when (audioState) {
                                VoiceInputState.RECORDING    -> stringResource(R.string.cd_stop_recording)
                                VoiceInputState.TRANSCRIBING -> stringResource(R.string.cd_transcribing)
                                else                         -> stringResource(R.string.cd_start_recording)
                            },
                            tint = when (audioState) {
                                VoiceInputState.RECORDING    -> MaterialTheme.colorScheme.error
                                VoiceInputState.TRANSCRIBING -> MaterialTheme.colorScheme.onSurface
                                else                         -> MaterialTheme.colorScheme.primary
                            }
                        )
                    }
                    // Bouton réglages audio — rangé en flux avec le micro, taille alignée sur l'icône
                    IconButton(
                        onClick  = { showAudioSettings = !showAudioSettings },
                        modifier = Modifier.size(36.dp)
                    ) {
                        // The icon is tinted primary while the panel is open, so its colour
                        // reflects the toggle.
                        Icon(
                            Icons.Default.Settings,
                            contentDescription = stringResource(R.string.audio_settings_toggle),
                            modifier = Modifier.size(20.dp),
                            tint = if (showAudioSettings)
                                MaterialTheme.colorScheme.primary
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                } // end if (hasAudioCapability)
                // The language field has no local copy: every keystroke goes to
                // setTranscriptionLanguage, and the collected ViewModel value is what the field
                // shows.
                AnimatedVisibility(visible = hasAudioCapability && showAudioSettings) {
                    // ── Paramètres audio/STT ─────────────────────────────────────────
                    Column {
                        // Langue STT (live)
                        OutlinedTextField(
                            value         = transcriptionLanguage,
                            onValueChange = { viewModel.setTranscriptionLanguage(it) },
                            modifier      = Modifier.fillMaxWidth(),
                            label         = { Text(stringResource(R.string.stt_language_label), style = MaterialTheme.typography.labelSmall) },
                            placeholder   = { Text(stringResource(R.string.stt_language_placeholder)) },
                            textStyle     = MaterialTheme.typography.bodySmall,
                            singleLine    = true
                        )
                        // Mode vocal
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                stringResource(R.string.audio_mode_label),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Voice mode drives both voice effects above: auto-submit after
                            // transcription, and the recording restart after generation ends.
                            Switch(
                                checked         = audioMode,
                                onCheckedChange = viewModel::setAudioMode
                            )
                        }
                        // Délai d'auto-submit
                        Slider(
                            value         = autoSubmitDelay,
                            onValueChange = viewModel::setAutoSubmitDelay
                        )
                    }
                }

                // Countdown auto-submit
                autoSubmitCountdown?.let { countdown ->
                    AutoSubmitCountdown(
                        countdown, autoSubmitDelay,
                        { autoSubmitCountdown = null },
                        stringResource(R.string.countdown_generating, countdown)
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Width and Height
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each keystroke stores the raw text and sends the parsed number to the
                    // ViewModel, or null for blank or non-numeric text such as "5x". The field
                    // keeps what was typed unless that call changes the ViewModel value and the
                    // sync effect rewrites it.
                    OutlinedTextField(
                        value = widthStr,
                        onValueChange = { widthStr = it; viewModel.setWidth(it.toIntOrNull()) },
                        label = { Text(stringResource(R.string.image_width_label)) },
                        modifier = Modifier.weight(1f),
                        enabled = !isGenerating,
                        singleLine = true
                    )

                    // Height works the same way as width, through setHeight.
                    OutlinedTextField(
                        value = heightStr,
                        onValueChange = { heightStr = it; viewModel.setHeight(it.toIntOrNull()) },
                        label = { Text(stringResource(R.string.image_height_label)) },
                        modifier = Modifier.weight(1f),
                        enabled = !isGenerating,
                        singleLine = true
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Steps and Seed
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Steps is parsed as Int. The seed field after it is parsed as Long and, with
                    // weight 2f against 1f, is twice as wide.
                    OutlinedTextField(
                        value = stepsStr,
                        onValueChange = { stepsStr = it; viewModel.setSteps(it.toIntOrNull()) },
                        label = { Text(stringResource(R.string.image_steps_label)) },
                        modifier = Modifier.weight(1f),
                        enabled = !isGenerating,
                        singleLine = true
                    )

                    OutlinedTextField(
                        value = seedStr,
                        onValueChange = { seedStr = it; viewModel.setSeed(it.toLongOrNull()) },
                        label = { Text(stringResource(R.string.image_seed_label)) },
                        modifier = Modifier.weight(2f),
                        enabled = !isGenerating,
                        singleLine = true
                    )

                    // randomizeSeed changes only the ViewModel seed. The seed field shows the new
                    // number once the seed sync effect rewrites seedStr.
                    IconButton(
                        onClick = { viewModel.randomizeSeed() },
                        enabled = !isGenerating
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = "Randomize seed")
                    }
                }

                // Template selector
                Spacer(Modifier.height(8.dp))
                // A small spinner is shown while templates load. When the list is empty after
                // loading, no row appears; a load failure is reported by the snackbar effect
                // instead.
                if (isLoadingTemplates) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else if (templates.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each template gets one button with weight(1f), so all share the row
                        // width equally. With many templates each button gets narrow and its text
                        // is cut with an ellipsis.
                        templates.forEach { tpl ->
                            val isSelected = selectedTemplate == tpl.name
                            // The summary is split on the first "|" only. "Fast|512x512" gives
                            // "Fast" and "512x512"; "A|B|C" gives "A" and "B|C"; a summary without
                            // "|" shows only one line.
                            val parts  = tpl.summary.split("|", limit = 2)
                            val line1  = parts[0].trim()
                            val line2  = if (parts.size > 1) parts[1].trim() else null
                            val content: @Composable () -> Unit = {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(line1, style = MaterialTheme.typography.labelSmall,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    if (line2 != null)
                                        Text(line2, style = MaterialTheme.typography.labelSmall,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                            // The selected template is drawn as a filled Button and the others as
                            // outlined ones. Every button calls selectTemplate with its own name,
                            // including the one already selected.
                            if (isSelected) {
                                Button(
                                    onClick  = { viewModel.selectTemplate(tpl.name) },
                                    modifier = Modifier.weight(1f),
                                    enabled  = !isGenerating
                                ) { content() }
                            } else {
                                OutlinedButton(
                                    onClick  = { viewModel.selectTemplate(tpl.name) },
                                    modifier = Modifier.weight(1f),
                                    enabled  = !isGenerating
                                ) { content() }
                            }
                        }
                    }
                }

                // The Generate button below parses the four fields at tap time, with blank or
                // non-numeric text becoming null; for example, width "" and steps "30" send null
                // and 30. It is disabled for a blank prompt and during generation, and shows a
                // spinner instead of the add icon while generating.
                Spacer(Modifier.height(16.dp))

                // Generate button
                Button(
                    onClick = {
                        viewModel.generateImage(
                            currentPrompt,
                            widthStr.toIntOrNull(),
                            heightStr.toIntOrNull(),
                            selectedTemplate,
                            seedStr.toLongOrNull(),
                            stepsStr.toIntOrNull()
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = currentPrompt.isNotBlank() && !isGenerating
                ) {
                    if (isGenerating) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string._generate_image))
                }

                // Status
                if (isGenerating && generationStatus != null) {
                    // The status row appears only while generating and while the ViewModel
                    // provides a status text.
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = generationStatus ?: "",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.width(8.dp))
                        // Calls the same cancelGeneration as the timeout dialog's cancel button.
                        OutlinedButton(onClick = { viewModel.cancelGeneration() }) {
                            Text(stringResource(R.string.cancel))
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // This loading indicator does not depend on the list below, so it can appear
                // alongside an existing history pager.
                if (isLoadingHistory) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.image_loading_history),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                if (imageHistory.isNotEmpty()) {
                    // One page per history entry; an entry without a file renders an empty page.
                    // Tapping an image passes its history index to openImageViewer, and the viewer
                    // above appears once selectedImageIndex is set.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxWidth()
                    ) { page ->
                        val item = imageHistory.getOrNull(page)
                        val imgFile = item?.imageFile
                        if (imgFile != null) {
                            AsyncImage(
                                model = ImageRequest.Builder(context).data(imgFile).build(),
                                contentDescription = item.entry.prompt,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.openImageViewer(page) },
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                }

                // Carousel + header
                if (imageHistory.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    // In selection mode the header shows the selected count and a button that
                    // clears the selection. Otherwise it shows the section title.
                    if (selectionMode) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The count is passed twice: once to choose the plural form and once
                            // as the format argument.
                            Text(
                                pluralStringResource(R.plurals.image_selected_count_p, selectedIndices.size, selectedIndices.size),
                                style = MaterialTheme.typography.titleSmall
                            )
                            IconButton(onClick = { viewModel.clearSelection() }) {
                                Icon(Icons.Default.Clear, contentDescription = stringResource(R.string.cd_close))
                            }
                        }
                    } else {
                        Text(stringResource(R.string.image_history_section), style = MaterialTheme.typography.titleSmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    // The thumbnails scroll horizontally in their own row, inside the vertically
                    // scrolling column.
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        imageHistory.forEachIndexed { index, item ->
                            val isDisplayed = pagerState.currentPage == index
                            // isDisplayed above uses the pager's currentPage rather than
                            // displayedHistoryIndex, so the border follows a swipe as soon as the
                            // page settles.
                            val isSelected = selectedIndices.contains(index)
                            // ── Thumbnail with selection checkmark ──
                            Box(modifier = Modifier.size(80.dp), contentAlignment = Alignment.TopStart) {
                                // A long press always toggles this thumbnail's selection. A short
                                // tap toggles it only in selection mode; otherwise it shows the
                                // entry and restores its parameters.
                                Card(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .combinedClickable(
                                            onLongClick = { viewModel.toggleSelection(index) },
                                            onClick = {
                                                if (selectionMode) viewModel.toggleSelection(index)
                                                else {
                                                    viewModel.displayHistoryItem(index)
                                                    // Restore the entry's parameters into the fields
                                                    val entry = item.entry
                                                    // Restoring writes only the local prompt and text
                                                    // fields; the ViewModel setters are not called, so
                                                    // the sync effects do not fire. These texts are what
                                                    // the next Generate or auto-submit parses. For
                                                    // example, an entry with width 768 and no seed
                                                    // leaves "768" in width and an empty seed field.
                                                    currentPrompt = entry.prompt
                                                    widthStr = entry.width?.toString() ?: ""
                                                    heightStr = entry.height?.toString() ?: ""
                                                    stepsStr = entry.steps?.toString() ?: ""
                                                    seedStr = entry.seed?.toString() ?: ""
                                                    // Restore the entry's template selection
                                                    val entryTemplate = entry.templateName
                                                    // The cases are: the entry's template differs from
                                                    // the current one, so selectTemplate gets the
                                                    // current name, then the entry's; the entry's
                                                    // template equals the current one, so no call is
                                                    // made; the entry has none but one is selected, so
                                                    // selectTemplate gets the current name, as a tap on
                                                    // the selected template's button would; neither has
                                                    // one, so no call is made.
                                                    val current = selectedTemplate
                                                    if (entryTemplate != null) {
                                                        if (current != entryTemplate) {
                                                            if (current != null) viewModel.selectTemplate(current)
                                                            viewModel.selectTemplate(entryTemplate)
                                                        }
                                                    } else if (current != null) {
                                                        viewModel.selectTemplate(current)
                                                    }
                                                }
                                            }
                                        ),
                                    border = when {
                                        // The selection border takes precedence over the displayed
                                        // border. The tertiary colour matches the checkmark badge
                                        // below.
                                        isSelected -> BorderStroke(2.dp, MaterialTheme.colorScheme.tertiary)
                                        isDisplayed -> BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                                        else -> null
                                    }
                                ) {
                                    // An entry without a file leaves an empty card, which still
                                    // responds to taps and long presses.
                                    item.imageFile?.let { imgFile ->
                                        AsyncImage(
                                            model = ImageRequest.Builder(context).data(imgFile).build(),
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                    }
                                }
                                // Checkmark (mode sélection)
                                if (isSelected) {
                                    // The checkmark badge sits in the top-right corner of the
                                    // thumbnail and is drawn only for selected entries.
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(4.dp)
                                            .size(20.dp)
                                            .background(MaterialTheme.colorScheme.tertiary, CircleShape),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Icon(
                                            Icons.Default.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = MaterialTheme.colorScheme.onTertiary
                                        )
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

// Small state readers and writers that unwrap the Compose state used by ImageScreen,
// plus its page callbacks and a recomposition helper.

fun readIsGenerating(isGenerating: State<Boolean>): Boolean = isGenerating.value

private fun readGenerationStatus(generationStatus: State<String>): String = generationStatus.value

private fun readCurrentImageFile(currentImageFile: State<File?>): File? = currentImageFile.value

/**
 * onToggleKeepPage uses this reader and readImageRecords to take the current lists out of the
 * State objects the viewer callbacks pass in.
 */
fun readImageHistory(imageHistory: State<List<ImageHistoryItem>>): List<ImageHistoryItem> = imageHistory.value

private fun readError(error: State<String?>): String? = error.value

private fun readShowTimeoutPrompt(showTimeoutPrompt: State<Boolean>): Boolean = showTimeoutPrompt.value

private fun readSelectedImageIndex(selectedImageIndex: State<Int?>): Int? = selectedImageIndex.value

private fun readDisplayedHistoryIndex(displayedHistoryIndex: State<Int?>): Int? = displayedHistoryIndex.value

private fun readIsLoadingHistory(isLoadingHistory: State<Boolean>): Boolean = isLoadingHistory.value

private fun readImageSavePath(imageSavePath: State<String>): String = imageSavePath.value

private fun readTemplates(templates: State<List<TemplateInfo>>): List<TemplateInfo> = templates.value

private fun readIsLoadingTemplates(isLoadingTemplates: State<Boolean>): Boolean = isLoadingTemplates.value

private fun readTemplateLoadFailed(templateLoadFailed: State<Boolean>): Boolean = templateLoadFailed.value

private fun readSelectedTemplate(selectedTemplate: State<String?>): String? = selectedTemplate.value

private fun readSeed(seed: State<Long?>): Long? = seed.value

private fun readSteps(steps: State<Int?>): Int? = steps.value

private fun readWidth(width: State<Int?>): Int? = width.value

private fun readHeight(height: State<Int?>): Int? = height.value

/**
 * The map is keyed by prompt id. In each pair, the first item is the id given to keepImage or
 * unkeepImage, and the second is the keep flag.
 */
private fun readImageRecords(
    imageRecords: State<Map<String, Pair<String, Boolean>>>
): Map<String, Pair<String, Boolean>> = imageRecords.value

private fun readKeepLoading(keepLoading: State<Boolean>): Boolean = keepLoading.value

fun readAudioState(audioState: State<VoiceInputState>): VoiceInputState = audioState.value

fun readTranscriptionLanguage(transcriptionLanguage: State<String>): String = transcriptionLanguage.value

private fun readTranscriptionTranslate(transcriptionTranslate: State<Boolean>): Boolean = transcriptionTranslate.value

fun readAudioMode(audioMode: State<Boolean>): Boolean = audioMode.value

fun readAutoSubmitDelay(autoSubmitDelay: State<Float>): Float = autoSubmitDelay.value

private fun readReconnectState(reconnectState: State<ReconnectState>): ReconnectState = reconnectState.value

private fun readSelectionMode(selectionMode: State<Boolean>): Boolean = selectionMode.value

private fun readSelectedIndices(selectedIndices: State<Set<Int>>): Set<Int> = selectedIndices.value

fun readShowAudioSettings(showAudioSettings: MutableState<Boolean>): Boolean = showAudioSettings.value

private fun writeShowAudioSettings(showAudioSettings: MutableState<Boolean>, value: Boolean) {
    showAudioSettings.value = value
}

private fun readAutoSubmitCountdown(autoSubmitCountdown: MutableState<Float?>): Float? = autoSubmitCountdown.value

private fun writeAutoSubmitCountdown(autoSubmitCountdown: MutableState<Float?>, value: Float?) {
    autoSubmitCountdown.value = value
}

private fun readPrevAudioState(prevAudioState: MutableState<VoiceInputState?>): VoiceInputState? = prevAudioState.value

private fun writePrevAudioState(prevAudioState: MutableState<VoiceInputState?>, value: VoiceInputState?) {
    prevAudioState.value = value
}

private fun readPrevIsGenerating(prevIsGenerating: MutableState<Boolean>): Boolean = prevIsGenerating.value

private fun writePrevIsGenerating(prevIsGenerating: MutableState<Boolean>, value: Boolean) {
    prevIsGenerating.value = value
}

fun readPrompt(prompt: MutableState<String>): String = prompt.value

fun writePrompt(prompt: MutableState<String>, value: String) {
    prompt.value = value
}

private fun readWidthStr(widthStr: MutableState<String>): String = widthStr.value

private fun writeWidthStr(widthStr: MutableState<String>, value: String) {
    widthStr.value = value
}

private fun readHeightStr(heightStr: MutableState<String>): String = heightStr.value

private fun writeHeightStr(heightStr: MutableState<String>, value: String) {
    heightStr.value = value
}

private fun readStepsStr(stepsStr: MutableState<String>): String = stepsStr.value

private fun writeStepsStr(stepsStr: MutableState<String>, value: String) {
    stepsStr.value = value
}

private fun readSeedStr(seedStr: MutableState<String>): String = seedStr.value

private fun writeSeedStr(seedStr: MutableState<String>, value: String) {
    seedStr.value = value
}

// Deletes the history entry shown on the given page, falling back to idx when the page is unknown.
private fun onDeletePage(
    viewModel: ImageViewModel,
    viewableImages: List<Pair<Int, *>>,
    idx: Int,
    pageIndex: Int
) {
    // The pair's second item is ignored. For example, with viewableImages [(0, A), (2, C)], page 1
    // deletes history entry 2, while a page outside the list deletes entry idx.
    val (actualIdx, _) = viewableImages.getOrNull(pageIndex) ?: (idx to null)
    viewModel.deleteImage(actualIdx)
}

// Toggles the keep flag of the record that belongs to the image shown on the given page.
private fun onToggleKeepPage(
    viewableImages: List<Pair<Int, *>>,
    viewModel: ImageViewModel,
    imageHistory: State<List<ImageHistoryItem>>,
    imageRecords: State<Map<String, Pair<String, Boolean>>>,
    pageIndex: Int
) {
    // Each lookup (page, prompt id, record) returns quietly on a miss. Unlike onDeletePage, there
    // is no fallback index.
    val (actualIdx, _) = viewableImages.getOrNull(pageIndex) ?: return
    val promptId = readImageHistory(imageHistory).getOrNull(actualIdx)?.entry?.promptId ?: return
    val record = readImageRecords(imageRecords)[promptId] ?: return
    val (_, isSaved) = record
    // A kept record is unkept and any other record is kept, both by the record's first item.
    if (isSaved) {
        viewModel.unkeepImage(record.first)
    } else {
        viewModel.keepImage(record.first)
    }
}

/**
 * Composable wrapper that renders ImageScreen with the same viewModel and onBack.
 */
@Composable
private fun recomposeImageScreen(viewModel: ImageViewModel, onBack: () -> Unit) {
    ImageScreen(viewModel, onBack)
}
