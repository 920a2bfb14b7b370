/*
 * Draws two small buttons in a row beside an agent input field. One copies the current input to
 * the clipboard; the other empties the input and cancels any auto-submit countdown. Both buttons
 * act on MutableState objects that the caller owns, so they keep no state of their own and the
 * caller sees each change on its next recomposition.
 */
package ch.inss.aimobile.ui.screen.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import ch.inss.aimobile.R

@Composable
internal fun InputClearIcon(
    context: Context,
    inputText: MutableState<String>,
    autoSubmitCountdown: MutableState<Float?>
) {
    // Top alignment keeps both buttons on the row's top edge.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Reads inputText.value when tapped, not when remembered, so the latest text is copied.
        // "Agent description" is only the clip label.
        val onCopy: () -> Unit = remember(context) {
            {
                // getSystemService may return null; the safe call then skips the copy without an
                // error.
                val cm = context.getSystemService(ClipboardManager::class.java)
                cm?.setPrimaryClip(
                    ClipData.newPlainText(
                        "Agent description",
                        inputText.value
                    )
                )
            }
        }
        // The button is shrunk to 20 dp around a 16 dp icon, so with the spacer the pair takes 44
        // dp of width.
        IconButton(onClick = onCopy, modifier = Modifier.size(20.dp)) {
            // The copy glyph is loaded from the app's drawables with painterResource, unlike the
            // clear icon, which comes from the Material set.
            Icon(
                painter = painterResource(R.drawable.ic_copy_text_24),
                contentDescription = stringResource(R.string.chat_copy_text_cd),
                modifier = Modifier.size(16.dp)
            )
        }
        // Keeps the copy and clear buttons 4dp apart.
        Spacer(Modifier.width(4.dp))
        // Text and countdown are reset in one step, so no countdown value outlives the text it
        // belonged to.
        val onClear = remember {
            {
                inputText.value = ""
                autoSubmitCountdown.value = null
            }
        }
        IconButton(onClick = onClear, modifier = Modifier.size(20.dp)) {
            // The clear icon takes the theme's primary colour, while the copy icon keeps the
            // default content colour.
            Icon(
                Icons.Default.Clear,
                stringResource(R.string.chat_clear_text_cd),
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
