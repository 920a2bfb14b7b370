package ch.inss.aimobile.ui.screen.connect

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.unit.Dp

import ch.inss.aimobile.R
import ch.inss.aimobile.data.model.ConnectionProfile

/**
 * Heading above the saved profiles list. The wording depends on whether a last successful profile
 * is passed in.
 */
internal class OtherProfilesLabel(
    private val lastSuccessfulProfile: ConnectionProfile?
) : Function3<androidx.compose.foundation.lazy.LazyItemScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, composer: androidx.compose.runtime.Composer, changed: kotlin.Int) {
        ComposerKt.sourceInformation(composer, "C553@27050L40,556@27324L10,557@27394L11,554@27111L333:ConnectScreen.kt#i4nbky")
        if (changed and 0b10001 != 0b10000 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1058283518, changed, -1 ,"ch.inss.aimobile.ui.screen.connect.ConnectScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConnectScreen.kt:553)")
            }
            // An 8 dp gap separates the heading from the item above.
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(androidx.compose.ui.Modifier.Companion, Dp.constructor_impl(8.0f)), composer, 6)
            // Title depends on whether a last successful profile is shown above
            val titleRes = if (lastSuccessfulProfile != null) {
                // Each branch opens a group with its own key, so switching headings replaces that
                // group rather than reusing its slots. Both branches are closed by the single
                // endReplaceGroup after the string lookup.
                composer.startReplaceGroup(-158769615)
                ComposerKt.sourceInformation(composer, "555@27176L47")
                R.string.connect_other_profiles
            }
            else {
                composer.startReplaceGroup(-158767919)
                ComposerKt.sourceInformation(composer, "555@27229L47")
                R.string.connect_saved_profiles
            }
            // The string lookup happens inside the open branch group, before it is closed.
            val message = StringResources_androidKt.stringResource(titleRes, composer, 0)
            composer.endReplaceGroup()
            val titleMedium = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).getTitleMedium()
            // The text uses the onSurfaceVariant colour and the titleMedium style. Every other
            // text setting keeps its default.
            TextKt.Text__4IGK_g(
                text = message,
                modifier = null,
                color = MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU(),
                fontSize = 0L,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                minLines = 0,
                onTextLayout = null,
                style = titleMedium,
                composer,
                changed = 0,
                changed1 = 0,
                default = 65530
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
        else {
            composer.skipToGroupEnd()
        }
    }
}
