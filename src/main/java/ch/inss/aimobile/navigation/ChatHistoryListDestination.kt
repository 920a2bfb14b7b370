/*
 * Renders the chat history list as a navigation destination, turning a chosen chat id into
 * navigation to that chat's history view route, and back into a pop.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.ui.screen.chathistory.ChatHistoryListScreen

internal class ChatHistoryListDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ChatHistoryListScreen(
            { chatId -> navController.navigate(Routes.chatHistoryView(chatId)) },
            { navController.popBackStack() }
        )
    }
}
