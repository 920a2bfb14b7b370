/*
 * Shows the login screen and turns its three outcomes into navigation. A successful login and a
 * restored session both go to "main_graph" and remove "login" from the back stack. Going back to
 * connect navigates to "connect" with a popUpTo on id 0.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.ui.screen.login.LoginScreen

/** Auth group item: LoginScreen. */
@Composable
internal fun AnimatedContentScope.LoginRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
        val onLoginSuccess = remember(navController) {
            {
                navController.navigate("main_graph") {
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        // This uses the same destination and pop options as onLoginSuccess, so the two outcomes
        // leave identical back stacks.
        val onSessionRestored = remember(navController) {
            {
                navController.navigate("main_graph") {
                    popUpTo("login") { inclusive = true }
                }
            }
        }
        val onBackToConnect = remember(navController) {
            {
                navController.navigate("connect") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        LoginScreen(
            onLoginSuccess = onLoginSuccess,
            onSessionRestored = onSessionRestored,
            onBackToConnect = onBackToConnect
        )
}
