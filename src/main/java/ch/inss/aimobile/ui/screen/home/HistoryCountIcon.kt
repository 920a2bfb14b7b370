/*
 * Draws an 18 dp History icon tinted with onSurfaceVariant. The session count does not appear as
 * visible text and goes only into the icon's content description.
 */
package ch.inss.aimobile.ui.screen.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import ch.inss.aimobile.R

/** 历史会话数量图标：History 图标 + 会话数 */
@Composable
internal fun HistoryCountIcon(historyCount: Int) {
    // historyCount is passed as the format argument of home_history_cd, so a count of 3 reaches
    // screen readers through that string.
    Icon(
        Icons.Default.History,
        stringResource(R.string.home_history_cd, historyCount),
        Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
