/*
 * Shows the translate screen, whose only navigation is a back action that pops the current entry.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Translate Destination
 */
internal class TranslateDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The lambda is remembered per navController, so recompositions pass TranslateScreen the
        // same callback instance.
        ch.inss.aimobile.ui.screen.translate.TranslateScreen(
            onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        )
    }
}
