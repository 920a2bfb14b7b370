/*
 * Renders the result part of a translation card: a header row with a label and a copy button, the
 * translated text, and a row of display-only chips for the provider and the detected language. All
 * content reads from the single `TranslateState` in `state`, so it recomposes whenever that state
 * changes. The two private label composables only format the chip text.
 */
package ch.inss.aimobile.ui.screen.translate

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

/**
 * Although it has a `ColumnScope` receiver, it lays out its own padded `Column`. `context` is used
 * only to reach the clipboard service.
 */
@Composable
internal fun ColumnScope.TranslateCardContent(
    context: android.content.Context,
    state: State<TranslateState>,
) {
    Column(Modifier.padding(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` lets the label take all the width the button leaves, which pushes the
            // 32dp copy button to the row's end.
            Text(
                stringResource(R.string.translate_output_label),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            IconButton(
                modifier = Modifier.size(32.dp),
                onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("translation", state.value.outputText))
                },
            ) {
                Icon(Icons.Outlined.ContentCopy, contentDescription = stringResource(R.string.cd_copy))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(state.value.outputText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The provider chip appears only when `provider` is non-null, and its empty `onClick`
            // makes it display-only. The match is case-insensitive, so "Ollama" and "OLLAMA" both
            // get the fixed container color with a black label instead of the theme's secondary
            // container colors.
            state.value.provider?.let { prov ->
                val isOllama = prov.equals("ollama", ignoreCase = true)
                SuggestionChip(
                    onClick = {},
                    label = { ProviderChipLabel(prov) },
                    colors = SuggestionChipDefaults.suggestionChipColors(
                        containerColor = if (isOllama) {
                            Color(0xFFF59E0B)
                        } else {
                            MaterialTheme.colorScheme.secondaryContainer
                        },
                        labelColor = if (isOllama) {
                            Color.Black
                        } else {
                            MaterialTheme.colorScheme.onSecondaryContainer
                        },
                    ),
                )
            }
            // Only show the detected language when the source was auto-detected
            if (state.value.sourceCode == "auto") {
                // The first language whose code equals the detected code supplies the name. If
                // none matches, `lang` is null and the chip falls back to the raw code.
                state.value.detectedSource?.let { det ->
                    val lang = state.value.languages.find { it.code == det }
                    SuggestionChip(
                        onClick = {},
                        label = { DetectedChipLabel(lang, det) },
                    )
                }
            }
        }
    }
}

@Composable
private fun RowScope.ProviderChipLabel(prov: String) {
    // Only the first character is uppercased, so "ollama" becomes "Ollama" and the rest stays
    // unchanged. An empty string stays empty.
    Text(prov.replaceFirstChar { it.uppercase() })
}

@Composable
private fun DetectedChipLabel(lang: TranslateLanguage?, detected: String) {
    // The language's name is preferred, and the raw detected code is shown when no language
    // matched, e.g. "xx" stays "xx".
    Text(lang?.name ?: detected)
}
