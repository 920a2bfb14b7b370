/*
 * Shows the image screen as a navigation destination, taking its view model from the main graph's
 * back stack entry so its state is tied to the graph, and popping on back.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.ui.screen.image.ImageScreen
import ch.inss.aimobile.ui.screen.image.ImageViewModel

internal class ImageDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The view model is scoped to the main graph so it outlives this destination
        val parentEntry = remember { navController.getBackStackEntry("main_graph") }
        // Keyed to parentEntry, hiltViewModel hands back the same instance on each visit while the
        // graph stays on the back stack; the lookup above throws if main_graph is absent.
        val imageViewModel: ImageViewModel = hiltViewModel(parentEntry)
        ImageScreen(imageViewModel, { navController.popBackStack() })
    }
}
