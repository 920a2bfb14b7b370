/*
 * Renders a settings row that shows the app's current language and lets the user pick another from
 * a dropdown. The shown label comes from an observed language-code state, and a local flag opens
 * and closes the menu. Picking an entry first passes its code to the view model. It then applies
 * the code as the application locale, through the platform locale service on API 33 and above or
 * through AppCompatDelegate below that, and finally closes the menu.
 */
package ch.inss.aimobile.ui.screen.settings

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

/**
 * Application language selector.
 */
@Composable
internal fun ColumnScope.LanguageSettingsColumnContent(appLanguageState: State<String>, viewModel: SettingsViewModel, activity: Activity) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val systemDefaultLabel = stringResource(R.string.settings_language_system_default)
        // Keyed on the resolved default label, so the list is rebuilt if that string resource
        // resolves differently, for example after a configuration change. The other labels are
        // fixed native names.
        val languageOptions = remember(systemDefaultLabel) {
            listOf(
                ""    to systemDefaultLabel,
                "en"  to "English",
                "de"  to "Deutsch",
                "fr"  to "Français",
                "es"  to "Español",
                "it"  to "Italiano",
                "hi"  to "हिन्दी",
                "zh-Hans" to "简体中文"
            )
        }
        // Remembered across recompositions, so the menu's open state survives redraws but resets
        // when this content leaves the composition.
        val langExpanded = remember { mutableStateOf(false) }
        // Reading appLanguageState.value here makes the label recompose when the state changes. A
        // code not in the list, such as "pt", falls back to the system default label.
        val currentLabel = languageOptions.firstOrNull { it.first == appLanguageState.value }?.second ?: systemDefaultLabel
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.settings_section_language), style = MaterialTheme.typography.bodyLarge)
            // The Box anchors the DropdownMenu to the button, so the menu opens at the button's
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { langExpanded.value = true },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                ) {
                    Text(currentLabel)
                }
                DropdownMenu(
                    expanded = langExpanded.value,
                    onDismissRequest = { langExpanded.value = false }
                ) {
                    // Each pair is destructured into code and label. The same code goes both to
                    // the view model and to the locale API, so the stored value and the applied
                    // locale match.
                    languageOptions.forEach { (code, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                viewModel.setAppLanguage(code)
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                    // If the service lookup returns null, the safe call applies no
                                    // locale on this path, although the view model has already
                                    // received the code.
                                    activity.getSystemService(android.app.LocaleManager::class.java)
                                        ?.applicationLocales =
                                        android.os.LocaleList.forLanguageTags(code)
                                } else {
                                    // Below API 33, the AppCompat delegate applies the locale list
                                    // instead.
                                    androidx.appcompat.app.AppCompatDelegate
                                        .setApplicationLocales(
                                            androidx.core.os.LocaleListCompat.forLanguageTags(code)
                                        )
                                }
                                langExpanded.value = false
                            }
                        )
                    }
                }
            }
        }
    }
}
