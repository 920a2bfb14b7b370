/*
 * Renders one dropdown entry per WHISPER_LANGUAGES item. Tapping an entry passes its code to the
 * view model and closes the menu by clearing the langExpanded flag, which the caller owns.
 */
package ch.inss.aimobile.ui.screen.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ch.inss.aimobile.ui.components.WHISPER_LANGUAGES

@Composable
internal fun ColumnScope.SettingsLanguageMenuItems(
    viewModel: SettingsViewModel,
    langExpanded: MutableState<Boolean>
) {
    // Only the label is shown to the user; the code is the value handed to
    // setTranscriptionLanguage.
    WHISPER_LANGUAGES.forEach { (code, label) ->
        DropdownMenuItem(
            text    = { Text(label) },
            onClick = {
                viewModel.setTranscriptionLanguage(code)
                langExpanded.value = false
            }
        )
    }
}
