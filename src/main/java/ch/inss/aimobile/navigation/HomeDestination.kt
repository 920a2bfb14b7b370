/*
 * Renders the home screen as a destination inside the main navigation graph. Each invocation gets
 * a Hilt view model tied to that graph's back stack entry. It also builds one navigation callback
 * per home action and passes both to HomeScreen, which decides when each callback fires.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ch.inss.aimobile.ui.screen.home.HomeViewModel

/**
 * Home Destination
 */
internal class HomeDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The view model is scoped to the parent graph so it survives navigation inside it
        val parentEntry = remember { navController.getBackStackEntry("main_graph") }
        val homeViewModel = hiltViewModel<HomeViewModel>(parentEntry)
        // Each callback is remembered against navController, so recomposition hands HomeScreen the
        // same lambda instances until the controller changes. The chat callbacks take a mode
        // string and build their route through Routes.
        val onNavigateToChat = remember(navController) { { mode: String -> navController.navigate(Routes.chat(mode)) } }
        val onNavigateToImage = remember(navController) { { navController.navigate("image") } }
        val onNavigateToFiles = remember(navController) { { navController.navigate(Routes.files(0)) } }
        // Same files route as the previous line, differing only in the integer argument, and wired
        // to HomeScreen's records action.
        val onNavigateToRag = remember(navController) { { navController.navigate(Routes.files(1)) } }
        val onNavigateToAgent = remember(navController) { { navController.navigate("agent") } }
        val onNavigateToTranslate = remember(navController) { { navController.navigate("translate") } }
        val onNavigateToSettings = remember(navController) { { navController.navigate("settings") } }
        val onNavigateToHealth = remember(navController) { { navController.navigate("health_detail") } }
        val onNavigateToChatHistory = remember(navController) { { mode: String -> navController.navigate(Routes.chatHistoryList(mode)) } }
        // popUpTo(0) with inclusive clears the whole back stack before opening connect, so
        // pressing back after a disconnect cannot return to home.
        val onNavigateToConnect = remember(navController) { { navController.navigate("connect") { popUpTo(0) { inclusive = true } } } }

        ch.inss.aimobile.ui.screen.home.HomeScreen(
            viewModel = homeViewModel,
            onNavigateChat = onNavigateToChat,
            onNavigateImage = onNavigateToImage,
            onNavigateFiles = onNavigateToFiles,
            onNavigateRecords = onNavigateToRag,
            onNavigateAgent = onNavigateToAgent,
            onNavigateTranslate = onNavigateToTranslate,
            onNavigateSettings = onNavigateToSettings,
            onNavigateHealthDetail = onNavigateToHealth,
            onNavigateChatHistory = onNavigateToChatHistory,
            onDisconnected = onNavigateToConnect
        )
    }
}
