package ch.inss.aimobile.ui.screen.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
/** 顶部操作区按钮 */
internal fun RowScope.TopAppBarActionButtons(onNavigateSettings: () -> Unit, viewModel: HomeViewModel, onDisconnected: () -> Unit) {
    // Both action icons pass a null content description, so any label comes from the button
    // itself.
    IconButton(onClick = onNavigateSettings) {
        Icon(Icons.Default.Settings, contentDescription = null)
    }
    // Tapping this button calls disconnect() right away, with no confirmation step in between,
    // then leaves for the connect screen.
    IconButton(onClick = { viewModel.disconnect(); onDisconnected() }) {
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
    }
}
