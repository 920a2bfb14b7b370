package ch.inss.aimobile.ui.screen.translate

import android.Manifest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ch.inss.aimobile.R
import ch.inss.aimobile.data.audio.VoiceInputState
import ch.inss.aimobile.data.util.DateUtils
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState

/** A history entry's time, as a short local date and time. */
internal fun formatTs(ts: Long): String = DateUtils.formatLocalDateTimeShort(ts)

/**
 * Source and target language (the source may be auto-detected), the text or a recording of it,
 * the translation with its provider and detected language, and this session's history.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalPermissionsApi::class)
@Composable
fun TranslateScreen(
    onBack: () -> Unit,
    viewModel: TranslateViewModel = hiltViewModel()
) {
    val state = viewModel.state.collectAsState()
    val voiceState by viewModel.voiceState.collectAsState()
    val context = LocalContext.current
    val micPermission = rememberPermissionState(Manifest.permission.RECORD_AUDIO)
    val s = state.value
    val sources = listOf(TranslateLanguage("auto", stringResource(R.string.translate_auto_detect))) + s.languages

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.translate_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.Bottom) {
                    LanguagePicker(stringResource(R.string.translate_from_label), s.sourceCode, sources,
                        viewModel::onSourceChanged, Modifier.weight(1f))
                    // The view model refuses to swap an auto-detected source, so the button waits for a chosen one.
                    IconButton(onClick = viewModel::swapLanguages, enabled = s.sourceCode != "auto") {
                        Icon(Icons.Default.SwapHoriz, contentDescription = stringResource(R.string.translate_swap_cd))
                    }
                    LanguagePicker(stringResource(R.string.translate_to_label), s.targetCode, s.languages,
                        viewModel::onTargetChanged, Modifier.weight(1f))
                }
                if (s.langError != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.translate_lang_error), color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.weight(1f))
                        TextButton(onClick = viewModel::loadLanguages) { Text(stringResource(R.string.common_retry)) }
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = s.inputText,
                    onValueChange = viewModel::onInputChanged,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = voiceState != VoiceInputState.TRANSCRIBING,
                    placeholder = { Text(stringResource(R.string.translate_input_placeholder)) },
                    minLines = 3,
                    trailingIcon = {
                        when (voiceState) {
                            VoiceInputState.RECORDING -> IconButton(onClick = viewModel::stopAndTranscribe) {
                                Icon(Icons.Default.Stop, stringResource(R.string.translate_stop_record_cd),
                                    tint = MaterialTheme.colorScheme.error)
                            }
                            VoiceInputState.TRANSCRIBING -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            else -> IconButton(onClick = {
                                // Granting the permission does not start recording; a second tap does.
                                if (micPermission.status.isGranted) viewModel.startRecording(context)
                                else micPermission.launchPermissionRequest()
                            }) {
                                Icon(Icons.Default.Mic, stringResource(R.string.translate_record_cd))
                            }
                        }
                    }
                )
            }
            item {
                Button(
                    onClick = viewModel::translate,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = s.inputText.isNotBlank() && !s.isLoading
                ) {
                    Text(stringResource(if (s.isLoading) R.string.translate_in_progress else R.string.translate_button))
                }
                s.translateError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            if (s.outputText.isNotEmpty()) {
                item { Card(Modifier.fillMaxWidth()) { TranslateCardContent(context, state) } }
            }
            if (s.history.isNotEmpty()) {
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.translate_history_section), Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall)
                        TextButton(onClick = viewModel::clearHistory) { Text(stringResource(R.string.translate_history_clear)) }
                    }
                }
                items(s.history, key = { it.id }) { entry ->
                    Card(Modifier.fillMaxWidth().clickable { viewModel.restoreFromHistory(entry) }) {
                        TranslateHistoryEntryContent(entry, state)
                    }
                }
            }
        }
    }
}

/** A labelled button showing the chosen language's name; it opens the list to choose from. */
@Composable
private fun LanguagePicker(
    label: String,
    code: String,
    options: List<TranslateLanguage>,
    onPick: (String) -> Unit,
    modifier: Modifier
) {
    var expanded by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                // Until the languages arrive, the stored code stands for its name.
                Text(options.firstOrNull { it.code == code }?.name ?: code, maxLines = 1)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { lang ->
                    DropdownMenuItem(text = { Text(lang.name) }, onClick = { expanded = false; onPick(lang.code) })
                }
            }
        }
    }
}
