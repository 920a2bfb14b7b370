package ch.inss.aimobile.ui.screen.connect

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.ComposerKt
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.unit.Dp

import ch.inss.aimobile.R

/**
 * Label of the connect button. While isConnecting it shows a spinner and a gap before the text;
 * otherwise it shows only the text.
 */
internal class ConnectButtonLabel(
    private val isConnecting: Boolean
) : Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(scope: androidx.compose.foundation.layout.RowScope, composer: androidx.compose.runtime.Composer, changed: kotlin.Int) {
        ComposerKt.sourceInformation(composer, "C536@26347L39,536@26342L45:ConnectScreen.kt#i4nbky")
        // The label is skipped only when the caller reports no change and the composer allows
        // skipping.
        if (changed and 0b10001 != 0b10000 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-651910433, changed, -1 ,"ch.inss.aimobile.ui.screen.connect.ConnectScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConnectScreen.kt:526)")
            }
            // The spinner sits in its own group, so adding or removing it when isConnecting flips
            // leaves the Text's slot intact.
            composer.startReplaceGroup(234734534)
            ComposerKt.sourceInformation(composer, "532@26140L11,527@25813L386,534@26236L39")
            if (isConnecting) {
                // The spinner is a 20 dp square with a 2 dp stroke, tinted with the theme's
                // onPrimary colour.
                val indicatorModifier = SizeKt.height_3ABfNKs(SizeKt.width_3ABfNKs(androidx.compose.ui.Modifier.Companion, Dp.constructor_impl(20.0f)), Dp.constructor_impl(20.0f))
                val strokeWidth = Dp.constructor_impl(2.0f)
                ProgressIndicatorKt.CircularProgressIndicator_LxG7B9w(indicatorModifier, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getOnPrimary_0d7_KjU(), strokeWidth, 0L, 0, composer, 390, 24)
                // An 8 dp gap separates the spinner from the text.
                SpacerKt.Spacer(SizeKt.width_3ABfNKs(androidx.compose.ui.Modifier.Companion, Dp.constructor_impl(8.0f)), composer, 6)
            }
            composer.endReplaceGroup()
            // The text is the same string whether or not a connection is running.
            TextKt.Text__4IGK_g(
                text = StringResources_androidKt.stringResource(R.string.connect_button, composer, 0),
                modifier = null,
                color = 0L,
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
                style = null,
                composer,
                changed = 0,
                changed1 = 0,
                default = 131070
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
