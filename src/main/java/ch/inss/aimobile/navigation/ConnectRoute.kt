/*
 * Shows the connect screen, takes a QR result handed back through this back stack entry's saved
 * state, and decides where to go once connected. The scan route writes the string under
 * "scanned_invite_json" into this entry before popping back, and the next composition here reads
 * it and feeds it to the view model. Continuing goes to either "login" or "main_graph", and both
 * paths drop "connect" from the stack.
 */
package ch.inss.aimobile.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ch.inss.aimobile.data.model.InvitePayload
import ch.inss.aimobile.ui.screen.connect.ConnectScreen
import ch.inss.aimobile.ui.screen.connect.ConnectViewModel

/** Auth group item: ConnectScreen. */
@Composable
internal fun AnimatedContentScope.ConnectRoute(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController
) {
        val connectViewModel: ConnectViewModel = hiltViewModel()

        // Handle scanned QR data from savedStateHandle
        val scannedJson = backStackEntry.savedStateHandle
            .get<String>("scanned_invite_json")
        // The key is removed while it is being read, so a later recomposition finds null and does
        // not apply the same scan twice.
        if (scannedJson != null) {
            // Clear it so it's consumed once
            backStackEntry.savedStateHandle.remove<String>("scanned_invite_json")

            // Try structured JSON parsing first, fall back to the raw scanned data
            try {
                // If parsing or conversion throws anything, the untouched raw string goes to
                // applyScannedData instead.
                val invite = InvitePayload.fromJson(scannedJson)
                connectViewModel.applyScannedProfile(invite.toConnectionProfile())
            } catch (_: Exception) {
                connectViewModel.applyScannedData(scannedJson)
            }
        }

        // Token scope and login state are read when the lambda runs, not when it is remembered, so
        // the choice reflects the state at the moment the user continues.
        val onContinue = remember(connectViewModel, navController) {
            {
                // Group token or existing login: go to the main graph
                // Otherwise: require login first
                val scope = connectViewModel.tokenScope.value
                val isGroup = scope == "group"

                // For example, scope "group" goes to main_graph even when logged out, while any
                // other scope, including null, goes to main_graph only when already logged in and
                // to login otherwise.
                if (!isGroup && !connectViewModel.isLoggedIn.value) {
                    navController.navigate("login") {
                        // Inclusive means "connect" itself is removed, so pressing back from the
                        // next screen does not return here.
                        popUpTo("connect") { inclusive = true }
                    }
                } else {
                    navController.navigate("main_graph") {
                        popUpTo("connect") { inclusive = true }
                    }
                }
            }
        }
        val onScanQrCode = remember(navController) {
            {
                navController.navigate("qr_scan")
            }
        }
        ConnectScreen(
            onConnected = onContinue,
            onScanQr = onScanQrCode,
            viewModel = connectViewModel
        )
}
