package ch.inss.aimobile.ui.screen.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ch.inss.aimobile.R

@Composable
/** 顶部操作区按钮 */
internal fun RowScope.TopAppBarActionButtons(onNavigateSettings: () -> Unit, viewModel: HomeViewModel, onDisconnected: () -> Unit) {
    // The settings icon passes a null content description; the logout icon is labelled
    // home_disconnect_cd.
    IconButton(onClick = onNavigateSettings) {
        Icon(Icons.Default.Settings, contentDescription = null)
    }
    // Tapping this button calls disconnect() right away, with no confirmation step in between,
    // then leaves for the connect screen.
    IconButton(onClick = { viewModel.disconnect(); onDisconnected() }) {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = stringResource(R.string.home_disconnect_cd))
    }
}
