/*
 * Offers a small clear button that empties a title held in state shared with its caller.
 */
package ch.inss.aimobile.ui.screen.agent

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R

@Composable
internal fun ClearTitleIcon(title: MutableState<String>) {
    // Setting the title to an empty string resets the caller's title, and every composable that
    // reads that state recomposes. The 16 dp glyph sits inside this 20 dp button.
    IconButton(onClick = { title.value = "" }, modifier = Modifier.size(20.dp)) {
        Icon(
            Icons.Default.Clear,
            stringResource(R.string.chat_clear_cd),
            modifier = Modifier.size(16.dp)
        )
    }
}
