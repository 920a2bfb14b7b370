/*
 * Fills the connect button's content. While isConnecting is true, a 20 dp spinner in the onPrimary
 * colour and an 8 dp gap come before the button text. Otherwise only the text is shown.
 */
package ch.inss.aimobile.ui.screen.connect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ch.inss.aimobile.R

@Composable
internal fun ConnectButtonLabel(
    isConnecting: Boolean
) {
    if (isConnecting) {
        CircularProgressIndicator(
            modifier = Modifier.width(20.dp).height(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        // The spacer sits inside the if, so the idle label has no leading gap.
        Spacer(Modifier.width(8.dp))
    }
    Text(stringResource(R.string.connect_button))
}
