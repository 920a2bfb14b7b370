/*
 * Shows the settings screen and turns its two exits into navigation: back pops one entry, and the
 * connect action opens that route after clearing the back stack.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Settings Destination
 */
internal class SettingsDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ch.inss.aimobile.ui.screen.settings.SettingsScreen(
            onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } },
            onNavigateToConnect = remember(navController) {
                {
                    navController.navigate("connect") {
                        // An inclusive pop from the root empties the stack, leaving connect as the
                        // only entry, so back cannot return to settings.
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        )
    }
}
