/*
 * Renders one saved chat as a navigation destination; resuming navigates to the chat route built
 * from the mode and id the screen supplies, and back pops the current entry.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.ui.screen.chathistory.ChatHistoryViewScreen

internal class ChatHistoryViewDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ChatHistoryViewScreen(
            { mode, id -> navController.navigate(Routes.chatResume(mode, id)) },
            { navController.popBackStack() }
        )
    }
}
