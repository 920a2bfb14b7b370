/*
 * Shows the files screen with the tab index read from this route's back stack entry and a back
 * action that pops the navigation stack.
 */
package ch.inss.aimobile.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ch.inss.aimobile.ui.screen.files.FilesScreen

@Composable
internal fun FilesRouteContent(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A null arguments bundle yields tab 0.
    val initialTab: Int = backStackEntry.arguments?.getInt("initialTab") ?: 0
    FilesScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        initialTab = initialTab
    )
}
