/*
 * Shows health details as a navigation destination, giving the screen the home view model owned by
 * the main graph's back stack entry rather than this entry, and popping on back.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.ui.screen.healthdetail.HealthDetailScreen
import ch.inss.aimobile.ui.screen.home.HomeViewModel

internal class HealthDetailDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The view model is scoped to the main graph so it is shared with the home screen
        val parentEntry = remember { navController.getBackStackEntry("main_graph") }
        // getBackStackEntry throws if no main_graph entry is on the back stack, so this route must
        // sit inside that graph; remember stops the lookup from rerunning on recomposition.
        val homeViewModel: HomeViewModel = hiltViewModel(parentEntry)
        // Back pops only this destination; the shared view model lives on with the graph entry.
        HealthDetailScreen(
            homeViewModel,
            { navController.popBackStack() }
        )
    }
}
