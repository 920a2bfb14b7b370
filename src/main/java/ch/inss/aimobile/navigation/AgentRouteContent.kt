package ch.inss.aimobile.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import ch.inss.aimobile.ui.screen.agent.AgentScreen
import ch.inss.aimobile.ui.screen.agent.AgentViewModel

@Composable
internal fun AgentRouteContent(
    navController: NavHostController
) {
    // The view model is scoped to the main graph entry so it is shared across its screens
    val parentEntry = remember {
        // This throws unless the main graph is on the back stack, so this route must stay nested
        // inside it; remember looks it up only once.
        navController.getBackStackEntry(Routes.MAIN_GRAPH)
    }
    val agentViewModel: AgentViewModel = hiltViewModel<AgentViewModel>(parentEntry)
    AgentScreen(
        viewModel = agentViewModel,
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}
