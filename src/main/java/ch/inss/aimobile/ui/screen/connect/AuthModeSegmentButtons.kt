package ch.inss.aimobile.ui.screen.connect

import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.runtime.ComposerKt

/**
 * Content of the two-button row that switches between token and credentials sign-in. Both buttons
 * are disabled while a connection attempt runs.
 */
internal class AuthModeSegmentButtons(
    private val viewModel: ConnectViewModel,
    private val isConnecting: Boolean,
    private val authMode: androidx.compose.runtime.State<AuthMode>
) : Function3<androidx.compose.material3.SingleChoiceSegmentedButtonRowScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(scope: androidx.compose.material3.SingleChoiceSegmentedButtonRowScope, composer: androidx.compose.runtime.Composer, changed: kotlin.Int) {
        ComposerKt.sourceInformation(composer, "C425@19721L41,426@19828L31,423@19591L540,432@20296L47,433@20409L31,430@20160L552:ConnectScreen.kt#i4nbky")
        var dirty = changed
        // Bits 1-2 clear means the caller gave no change info for scope, so the composer is asked.
        // 0b0100 marks it changed and 0b0010 marks it unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // The row is skipped only when scope is known unchanged and the composer allows skipping.
        // Otherwise both buttons are emitted again.
        if (dirty and 0b10011 != 0b10010 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2047668320, dirty, -1 ,"ch.inss.aimobile.ui.screen.connect.ConnectScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConnectScreen.kt:423)")
            }
            val tokenSelected = authMode.value == AuthMode.TOKEN
            composer.startReplaceGroup(1837913032)
            ComposerKt.sourceInformation(composer, "CC(remember):ConnectScreen.kt#9igjgp")
            // The click lambda is rebuilt only when the viewModel instance changes or nothing is
            // stored yet. Otherwise the stored lambda is reused, so SegmentedButton keeps the same
            // onClick.
            val tokenInvalid = composer.changedInstance(viewModel)
            val tokenRemembered = composer.rememberedValue()
            val onTokenClick = if (tokenInvalid || tokenRemembered === androidx.compose.runtime.Composer.Companion.Empty) {
                val selectToken: () -> Unit = { viewModel.setAuthMode(AuthMode.TOKEN) }
                composer.updateRememberedValue(selectToken)
                selectToken
            }
            else {
                tokenRemembered
            }
            composer.endReplaceGroup()
            androidx.compose.material3.SegmentedButtonKt.SegmentedButton(
                scope,
                selected = tokenSelected,
                onClick = onTokenClick as kotlin.jvm.functions.Function0<kotlin.Unit>,
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2, baseShape = null, composer, 3126, 4),
                modifier = null,
                enabled = !isConnecting,
                colors = null,
                border = null,
                interactionSource = null,
                icon = `ComposableSingletons$ConnectScreenKt`.INSTANCE.`getLambda_18$app_debug`(),
                label = `ComposableSingletons$ConnectScreenKt`.INSTANCE.`getLambda_19$app_debug`(),
                composer,
                changed = 0x30000000 or (dirty and 14),
                changed1 = 6,
                default = 232
            )
            val credentialsSelected = authMode.value == AuthMode.CREDENTIALS
            composer.startReplaceGroup(1837931438)
            ComposerKt.sourceInformation(composer, "CC(remember):ConnectScreen.kt#9igjgp")
            val credentialsInvalid = composer.changedInstance(viewModel)
            val credentialsRemembered = composer.rememberedValue()
            // This uses the same reuse rule as the token button. Its own group keeps the two
            // stored lambdas from trading slots.
            val onCredentialsClick = if (credentialsInvalid || credentialsRemembered === androidx.compose.runtime.Composer.Companion.Empty) {
                val selectCredentials: () -> Unit = { viewModel.setAuthMode(AuthMode.CREDENTIALS) }
                composer.updateRememberedValue(selectCredentials)
                selectCredentials
            }
            else {
                credentialsRemembered
            }
            composer.endReplaceGroup()
            androidx.compose.material3.SegmentedButtonKt.SegmentedButton(
                scope,
                selected = credentialsSelected,
                onClick = onCredentialsClick as kotlin.jvm.functions.Function0<kotlin.Unit>,
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2, baseShape = null, composer, 3126, 4),
                modifier = null,
                enabled = !isConnecting,
                colors = null,
                border = null,
                interactionSource = null,
                icon = `ComposableSingletons$ConnectScreenKt`.INSTANCE.`getLambda_20$app_debug`(),
                label = `ComposableSingletons$ConnectScreenKt`.INSTANCE.`getLambda_21$app_debug`(),
                composer,
                changed = 0x30000000 or (dirty and 14),
                changed1 = 6,
                default = 232
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
        else {
            // Nothing relevant changed, so the earlier output is kept as is.
            composer.skipToGroupEnd()
        }
    }
}
