/*
 * Draws the settings card for server-side history from State holders passed in at construction.
 * Reads happen in invoke, so a change to any holder recomposes the card. Writes go only to
 * SettingsViewModel (toggle, limit, sync, full sync) or to showDeleteConfirm. The limit field, the
 * sync buttons and the sync messages exist only while server history is on. The delete-data button
 * is always present.
 */
package ch.inss.aimobile.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

/** Content of the server history card on the settings screen. */
internal class ServerHistoryCardContent(
    private val viewModel: SettingsViewModel,
    private val serverHistoryEnabled: State<Boolean>,
    private val syncHistoryLimit: State<Int>,
    private val isSyncing: State<Boolean>,
    private val isLoggedIn: State<Boolean>,
    private val syncResult: State<String?>,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
  /**
   * As an operator, invoke lets a holder of this class call it like a composable function.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke(scope: ColumnScope) {
    Column(modifier = Modifier.padding(16.dp)) {
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // The weight gives the text column all the width the switch doesn't need, so the switch
        // stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
          Text(
              text = stringResource(R.string.settings_store_at_server),
              style = MaterialTheme.typography.bodyLarge,
          )
          // The status line pairs the on/off text with an info icon that anchors the tooltip.
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text =
                    if (serverHistoryEnabled.value) {
                      stringResource(R.string.settings_store_server_on)
                    } else {
                      stringResource(R.string.settings_store_server_off)
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // rememberTooltipState holds whether the tooltip is open; the info icon is the anchor
            // that opens it.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                tooltip = {
                  PlainTooltip {
                    // The tooltip repeats the current on/off text shown beside it.
                    Text(
                        if (serverHistoryEnabled.value) {
                          stringResource(R.string.settings_store_server_on)
                        } else {
                          stringResource(R.string.settings_store_server_off)
                        }
                    )
                  }
                },
                state = rememberTooltipState(),
                content = { Icon(Icons.Outlined.Info, stringResource(R.string.settings_more_info_cd), Modifier.size(16.dp)) },
            )
          }
        }
        // The switch is controlled: it shows only serverHistoryEnabled, so a tap moves it only
        // once the view model updates that state.
        Switch(
            checked = serverHistoryEnabled.value,
            onCheckedChange = { enabled -> viewModel.setServerHistoryEnabled(enabled) },
        )
      }
      // The limit field, the sync buttons and the sync messages appear only while server history
      // is on.
      if (serverHistoryEnabled.value) {
        // An edit changes the stored limit. Once syncHistoryLimit reports a new value, the
        // remember key changes and the field is rewritten from it. Example: typing "5a0" leaves
        // "50", sends 50, and the field keeps "50".
        Spacer(Modifier.height(12.dp))
        // Re-initialised whenever the stored limit changes.
        var limitText by
            remember(syncHistoryLimit.value) {
              // Keyed on the stored limit, so the field only resets when that value changes, and a
              // typed text that parses to the current limit stays as typed. For example, "012" is
              // kept rather than becoming "12".
              mutableStateOf(syncHistoryLimit.value.toString())
            }
        // Non-digits are dropped on every edit, so a minus sign or pasted text never reaches the
        // limit. An empty field or a digit string too large for Int makes toIntOrNull return null,
        // which is sent as 0.
        OutlinedTextField(
            value = limitText,
            onValueChange = { value ->
              limitText = value.filter { char -> char.isDigit() }
              viewModel.setSyncHistoryLimit(limitText.toIntOrNull() ?: 0)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.settings_sync_limit)) },
            supportingText = { Text(stringResource(R.string.settings_sync_limit_sub)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // Separates the limit field from the sync buttons.
        Spacer(Modifier.height(12.dp))
        // Buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Sync and sync-all share one enabled rule. Neither can be pressed while a sync runs or
          // while logged out.
          Button(
              onClick = { viewModel.sync() },
              modifier = Modifier.weight(1f),
              enabled = !isSyncing.value && isLoggedIn.value,
          ) {
            // The spinner replaces the label while syncing. The weight keeps both buttons the same
            // width either way.
            if (isSyncing.value) {
              // Only the sync button shows a spinner; sync-all keeps its label while disabled.
              CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
              Text(stringResource(R.string.settings_sync))
            }
          }
          // Full sync calls syncAll under the same enabled rule as sync, so both unlock together
          // when the sync ends.
          OutlinedButton(
              onClick = { viewModel.syncAll() },
              modifier = Modifier.weight(1f),
              enabled = !isSyncing.value && isLoggedIn.value,
              content = { Text(stringResource(R.string.settings_full_sync)) },
          )
        }
        // Explains why both buttons are disabled when logged out.
        if (!isLoggedIn.value) {
          Spacer(Modifier.height(4.dp))
          Text(
              text = stringResource(R.string.settings_login_required),
              color = MaterialTheme.colorScheme.error,
              style = MaterialTheme.typography.labelSmall,
          )
        }
        // State.value is an interface property and can't be smart-cast, hence the !! after the
        // null check.
        if (syncResult.value != null) {
          Spacer(Modifier.height(4.dp))
          // The colour depends on a case-sensitive match of "failed" in the message. Any other
          // result text is shown in the primary colour.
          Text(
              text = syncResult.value!!,
              color =
                  if (syncResult.value!!.contains("failed")) {
                    MaterialTheme.colorScheme.error
                  } else {
                    MaterialTheme.colorScheme.primary
                  },
              style = MaterialTheme.typography.labelSmall,
          )
        }
      }
      // The delete button sits outside the check above, so it shows even when server history is
      // off. Clicking it only sets showDeleteConfirm and deletes nothing here.
      Spacer(Modifier.height(12.dp))
      // The divider and spacers set the always-present delete action apart from the server-history
      // controls above.
      HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
      Spacer(Modifier.height(12.dp))
      // Delete history data
      OutlinedButton(
          onClick = {
            /* Show the confirmation dialog. */
            showDeleteConfirm.value = true
          },
          content = { Text(stringResource(R.string.settings_delete_local_data)) },
          modifier = Modifier.fillMaxWidth(),
          colors = ButtonDefaults.outlinedButtonColors(
              contentColor = MaterialTheme.colorScheme.error,
          ),
      )
    }
  }
}
