/*
 * Puts an 8 dp gap and then a titleMedium heading in the onSurfaceVariant colour above a list of
 * profiles.
 */
package ch.inss.aimobile.ui.screen.connect

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ch.inss.aimobile.R
import ch.inss.aimobile.data.model.ConnectionProfile

@Composable
internal fun OtherProfilesLabel(
    lastSuccessfulProfile: ConnectionProfile?
) {
    Spacer(Modifier.height(8.dp))
    // Title depends on whether a last successful profile is shown above
    val titleRes = if (lastSuccessfulProfile != null) {
        // With a non-null profile the heading reads as the other profiles. With null it falls back
        // to the saved-profiles title.
        R.string.connect_other_profiles
    }
    else {
        R.string.connect_saved_profiles
    }
    val message = stringResource(titleRes)
    Text(
        text = message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleMedium,
    )
}
