package ch.inss.aimobile.ui.screen.connect

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.ComposerKt

/**
 * One lazy-list item holding a full-width card in the theme's surface colour. All form state and
 * callbacks are passed straight on to ConnectCardContent.
 */
internal class ConnectCardItem(
    private val viewModel: ConnectViewModel,
    private val isConnecting: Boolean,
    private val authMode: androidx.compose.runtime.State<AuthMode>,
    private val host: androidx.compose.runtime.State<kotlin.String>,
    private val port: androidx.compose.runtime.State<kotlin.String>,
    private val token: androidx.compose.runtime.State<kotlin.String>,
    private val email: androidx.compose.runtime.State<kotlin.String>,
    private val password: androidx.compose.runtime.State<kotlin.String>,
    private val frontendUrl: androidx.compose.runtime.State<kotlin.String>,
    private val context: android.content.Context,
    private val onConnected: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val onScanQr: kotlin.jvm.functions.Function0<kotlin.Unit>
) : Function3<androidx.compose.foundation.lazy.LazyItemScope, androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, composer: androidx.compose.runtime.Composer, changed: kotlin.Int) {
        ComposerKt.sourceInformation(composer, "C417@19299L11,416@19232L108,419@19359L7586,414@19128L7817:ConnectScreen.kt#i4nbky")
        if (changed and 0b10001 != 0b10000 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1359331107, changed, -1 ,"ch.inss.aimobile.ui.screen.connect.ConnectScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ConnectScreen.kt:414)")
            }
            val cardModifier = SizeKt.`fillMaxWidth$default`(androidx.compose.ui.Modifier.Companion, 0.0f, 1, null)
            // Only the container colour is set. The zero colour values leave content and disabled
            // colours at the card defaults.
            val cardColors = CardDefaults.cardColors_ro_MJ88(containerColor = MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getSurface_0d7_KjU(), contentColor = 0L, disabledContainerColor = 0L, disabledContentColor = 0L, composer, CardDefaults.`$stable` shl 12, 14)
            val cardShape = null
            val cardElevation = null
            val cardBorder = null
            // The content lambda is kept under a fixed key across recompositions and only its
            // captured values are refreshed. This way the card's inner slots survive each pass.
            val cardContent = androidx.compose.runtime.internal.ComposableLambdaKt.rememberComposableLambda(-1833138923, true, ConnectCardContent(viewModel, isConnecting, authMode, host, port, token, email, password, frontendUrl, context, onConnected, onScanQr), composer, 54)
            // The null shape, elevation and border leave those at the card defaults.
            androidx.compose.material3.CardKt.Card(cardModifier, cardShape, cardColors, cardElevation, cardBorder, cardContent, composer, 196614, 26)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
        else {
            composer.skipToGroupEnd()
        }
    }
}
