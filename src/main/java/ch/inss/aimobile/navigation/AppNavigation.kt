/*
 * Builds the app's navigation graph and sends the user back to login when the session expires. The
 * graph starts at "connect". The "connect", "qr_scan" and "login" screens sit at the top level,
 * and the remaining screens are nested in "main_graph", which opens on "home". An effect watches
 * the auth state collected from the view model and redirects only while a main-graph screen is
 * showing.
 */
package ch.inss.aimobile.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.navArgument
import ch.inss.aimobile.data.repository.AuthState

@Composable
fun AppNavigation(navController: NavHostController) {
    val authVm: NavAuthViewModel = hiltViewModel()
    val authState by authVm.authState.collectAsState()
    val currentEntry by navController.currentBackStackEntryAsState()

    // Handle session expiry
    LaunchedEffect(authState) {
        if (authState is AuthState.NeedsLogin) {
            // Only screens whose parent graph is main_graph trigger the redirect. On connect,
            // qr_scan or login the NeedsLogin state is left unconsumed, and the effect reruns only
            // when authState changes.
            val inMainGraph = currentEntry?.destination?.parent?.route == "main_graph"
            if (inMainGraph) {
                // The state is consumed before navigating, in the same pass that acts on it.
                authVm.consumeNeedsLogin()
                // Popping up to main_graph inclusively removes the nested graph and every screen
                // in it, so pressing back from login cannot reopen a session screen.
                navController.navigate("login") { popUpTo("main_graph") { inclusive = true } }
            }
        }
    }

    NavHost(navController = navController, startDestination = "connect") {

        composable("connect") { ConnectRoute(it, navController) }
        composable("qr_scan") { QrScanRoute(it, navController) }
        composable("login")   { LoginRoute(it, navController) }

        navigation(startDestination = "home", route = "main_graph") {

            composable("home") { HomeDestination(navController)(this, it) }
            composable("health_detail") { HealthDetailDestination(navController)(this, it) }

            composable(
                "chat/{mode}?resumeChatId={resumeChatId}",
                arguments = listOf(
                    navArgument("mode") { type = NavType.StringType },
                    navArgument("resumeChatId") {
                        // The query argument is optional, so "chat/x" resolves with resumeChatId
                        // as null, while "chat/x?resumeChatId=7" passes "7".
                        type = NavType.StringType; nullable = true; defaultValue = null
                    }
                )
            ) { ChatDestination(navController)(this, it) }

            composable("image") { ImageDestination(navController)(this, it) }
            // If the caller navigates to plain "files", initialTab falls back to 0.
            composable(
                "files?initialTab={initialTab}",
                arguments = listOf(
                    navArgument("initialTab") { type = NavType.IntType; defaultValue = 0 }
                )
            ) { FilesRouteContent(navController, it) }
            composable("agent") { AgentRouteContent(navController) }
            composable("settings") { SettingsDestination(navController)(this, it) }
            composable("translate") { TranslateDestination(navController)(this, it) }

            composable(
                "chathistory/{mode}",
                arguments = listOf(navArgument("mode") { type = NavType.StringType })
            ) { ChatHistoryListDestination(navController)(this, it) }

            composable(
                "chathistory/view/{chatId}",
                arguments = listOf(navArgument("chatId") { type = NavType.StringType })
            ) { ChatHistoryViewDestination(navController)(this, it) }
        }
    }
}
