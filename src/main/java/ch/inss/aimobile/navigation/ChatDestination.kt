/*
 * Wraps the chat screen as a navigation destination whose invoke renders it, with a back callback
 * that pops the current back stack entry.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.ui.screen.chat.ChatScreen

internal class ChatDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back pops one entry; the boolean returned by popBackStack is ignored.
        ChatScreen({ navController.popBackStack() })
    }
}
