/*
 * Renders one translation history entry as a compact block: a header row with the language pair
 * and the entry's timestamp, then one-line previews of the source and translated text. Language
 * codes become display names by lookup in the current TranslateState language list, and the raw
 * code is shown when no match exists.
 */
package ch.inss.aimobile.ui.screen.translate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

@Composable
internal fun ColumnScope.TranslateHistoryEntryContent(
    entry: TranslateHistoryEntry,
    state: State<TranslateState>
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // The source code "auto" shows the localized auto-detect label; any other code takes
            // the first language with that code, so a code missing from the list is shown as the
            // code itself.
            val srcName = if (entry.sourceLang == "auto")
                stringResource(R.string.translate_auto_detect)
            else
                state.value.languages.firstOrNull { it.code == entry.sourceLang }?.name ?: entry.sourceLang
            // The target has no auto case and only uses the lookup with its raw-code fallback.
            val tgtName = state.value.languages.firstOrNull { it.code == entry.targetLang }?.name
                ?: entry.targetLang
            Text(
                "$srcName → $tgtName",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
            Text(
                formatTs(entry.timestamp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Long texts are cut to one ellipsized line so every entry keeps the same height.
        Text(
            entry.sourceText,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            entry.translatedText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
