/*
 * Shows the QR scanner and returns its result to the screen underneath it by writing into that
 * entry's saved state before popping.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.ui.screen.qrscan.QrScanScreen

/** Auth group item: QrScanScreen. */
@Composable
internal fun AnimatedContentScope.QrScanRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
        // The key must match the one ConnectRoute reads. With no previous entry, the safe calls
        // skip the write, but the pop still runs.
        val onScanned = remember<(String) -> Unit>(navController) {
            { json: String ->
                // Pass scanned data back to the previous screen
                navController.previousBackStackEntry?.savedStateHandle
                    ?.set("scanned_invite_json", json)
                navController.popBackStack()
            }
        }
        // Back pops without writing any key, so the previous screen finds nothing to apply.
        val onBack = remember<() -> Unit>(navController) {
            {
                navController.popBackStack()
            }
        }
        QrScanScreen(
            onScanned = onScanned,
            onBack = onBack
        )
}
