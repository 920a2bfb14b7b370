/*
 * Builds the home screen: a status card summarising service health, a grid of feature tiles, and
 * two dialogs. systemStatusDisplay turns a HealthStatus and a capability list into an icon, an
 * overall colour and a label with each service name tinted. FeatureCard draws one fixed-size tile.
 * HomeScreen collects the view model's flows and passes several of them as State objects to
 * HomeCardContent and FeatureGrid. It shows the clock-skew dialog while clockSkewMs is non-null
 * and the sign-out retry dialog while pendingLogoutRetry is non-null. Every dialog button calls
 * back into the view model.
 */
package ch.inss.aimobile.ui.screen.home

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ch.inss.aimobile.R
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.ui.components.ConnectionStatusBanner
import ch.inss.aimobile.ui.theme.StatusConnected
import ch.inss.aimobile.ui.theme.StatusDisconnected
import kotlin.math.abs

/**
 * Tint for a service whose health field is still null; it also drives the Sync icon in the overall
 * result.
 */
private val StatusChecking = Color(0xFF29B6F6)

/**
 * An idle status returns before any per-service work, so caps are ignored and the label is the
 * plain idleLabel in gray.
 */
internal fun systemStatusDisplay(healthStatus: HealthStatus, caps: List<String>, idleLabel: String): StatusDisplay {
    if (healthStatus.idle) {
        return StatusDisplay(
            Icons.Default.Sync, Color.Gray,
            AnnotatedString(idleLabel),
        )
    }

    // Only "backend" and "image" are checked against health fields. Any other capability name is
    // always treated as connected, so it can never make the overall state offline or checking.
    fun colorFor(name: String): Color = when (name) {
        "backend" -> when {
            healthStatus.backend == null -> StatusChecking
            healthStatus.backendOk -> StatusConnected
            else -> StatusDisconnected
        }
        "image" -> when {
            healthStatus.image == null -> StatusChecking
            healthStatus.imageOk -> StatusConnected
            else -> StatusDisconnected
        }
        else -> StatusConnected
    }

    // An empty capability list still reports the backend, so the label is never empty. Duplicate
    // names are kept and appear twice.
    val services = caps.ifEmpty { listOf("backend") }
    val perService = services.map { name -> name to colorFor(name) }

    // Classification compares colours, so StatusChecking, StatusConnected and StatusDisconnected
    // must stay distinct or a service gets miscounted.
    val anyOffline = perService.any { it.second == StatusDisconnected }
    // Example: caps ["backend", "image"] with backend ok and image null gives the colours
    // [connected, checking]. anyOffline is then false and anyChecking is true.
    val anyChecking = perService.any { it.second == StatusChecking }

    // An offline service takes priority over checking, and checking takes priority over all
    // connected. The example above therefore yields Sync with StatusChecking.
    val (icon, overall) = when {
        anyOffline -> Icons.Default.Error to StatusDisconnected
        anyChecking -> Icons.Default.Sync to StatusChecking
        else -> Icons.Default.CheckCircle to StatusConnected
    }

    // Each service name is tinted with its own status colour.
    val label = buildAnnotatedString {
        // i > 0 puts ", " between names, giving "backend, image". The separators keep the default
        // text colour, and each name gets its own colour.
        perService.forEachIndexed { i, (name, c) ->
            if (i > 0) append(", ")
            withStyle(SpanStyle(color = c)) { append(name) }
        }
    }
    // The overall colour and the per-name colours come from the same perService list, so the icon
    // and the label can't disagree.
    return StatusDisplay(icon, overall, label)
}

// ─── Feature button card ──────────────────────────────────────────────────────

@Composable
internal fun FeatureCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    historyCount: Int = 0,
    onHistoryClick: (() -> Unit)? = null,
) {
    // The tile is fixed at 160×100 dp, so the title and subtitle are cut to one line with an
    // ellipsis. With enabled false, the card ignores onClick and its container is drawn at half
    // alpha.
    Card(
        onClick = onClick,
        modifier = Modifier.size(width = 160.dp, height = 100.dp),
        enabled = enabled,
        colors = CardDefaults.cardColors(
            containerColor = if (enabled) MaterialTheme.colorScheme.surfaceVariant
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (enabled) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                )
                // The weighted spacer pushes the history button to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // The history button appears only when there is at least one entry, a handler was
                // given and the tile is enabled. Otherwise the row holds just the icon.
                if (historyCount > 0 && onHistoryClick != null && enabled) {
                    IconButton(
                        onClick = onHistoryClick,
                        modifier = Modifier.size(24.dp),
                    ) {
                        // The button is sized to 24 dp to match the feature icon on the left of
                        // the row.
                        HistoryCountIcon(historyCount)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = if (enabled) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Unlike the icon and title, the subtitle colour does not change with enabled.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ─── Home screen ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onNavigateChat: (String) -> Unit,
    onNavigateImage: () -> Unit,
    onNavigateFiles: () -> Unit,
    onNavigateRecords: () -> Unit = {},
    onNavigateAgent: () -> Unit = {},
    onNavigateTranslate: () -> Unit = {},
    onNavigateSettings: () -> Unit,
    onNavigateHealthDetail: () -> Unit,
    onNavigateChatHistory: (String) -> Unit = {},
    onDisconnected: () -> Unit,
) {
    // Connection, health, caps, login and counts stay State objects: the status card and the
    // feature grid read .value themselves.
    val connectionState = viewModel.connectionState.collectAsState()
    // Values read through `by` here recompose HomeScreen itself when they change.
    val reconnectState by viewModel.reconnectState.collectAsState()
    val healthStatus = viewModel.healthStatus.collectAsState()
    val caps = viewModel.caps.collectAsState()
    val isLoggedIn = viewModel.isLoggedIn.collectAsState()
    val pendingLogoutRetry by viewModel.pendingLogoutRetry.collectAsState()
    val clockSkewMs by viewModel.clockSkewMs.collectAsState()
    // The context is captured during composition because the dialog's click handler, which runs
    // outside composition, uses it to start the date settings activity.
    val context = LocalContext.current
    val chatModeCount = viewModel.chatModeCount.collectAsState()

    // Reading .value here also makes connection changes recompose HomeScreen, even though the card
    // receives the same State object.
    val isConnected = connectionState.value == ConnectionState.CONNECTED
    // The string is resolved here and passed down as plain text.
    val idleLabel = stringResource(R.string.home_status_idle)

    // A positive skew reads "ahead of". Minutes use integer division: a skew of -150000 ms gives
    // 2, shown as "about 2 minutes behind the server".
    clockSkewMs?.let { skew ->
        val skewMinutes = abs(skew) / 60_000L
        val direction = if (skew > 0L) "ahead of" else "behind"
        // Every way out of this dialog calls acknowledgeClockSkew. Open settings calls it even
        // when starting the activity fails.
        AlertDialog(
            onDismissRequest = { viewModel.acknowledgeClockSkew() },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the composition's
                        // context is not an Activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                    viewModel.acknowledgeClockSkew()
                }) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.acknowledgeClockSkew() }) { Text("Dismiss") }
            },
            title = { Text("Device clock out of sync") },
            text = {
                Text(
                    "Your device clock is about $skewMinutes minute" +
                        (if (skewMinutes == 1L) "" else "s") + " " + direction +
                        " the server. Backend sessions expire based on absolute time, so you'll be bounced back to the login screen on every request until the clock is corrected. Enable automatic date & time in Android Settings, or set it manually."
                )
            },
        )
    }

    // The pending email fills the body string. Retry hands onDisconnected to
    // signOutEverywhereRetry, while both the dismiss button and an outside tap call
    // dismissPendingLogoutRetry.
    pendingLogoutRetry?.let { email ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissPendingLogoutRetry() },
            confirmButton = {
                TextButton(onClick = { viewModel.signOutEverywhereRetry(onDisconnected) }) { Text("Retry") }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissPendingLogoutRetry() }) { Text("Dismiss") }
            },
            title = { Text("Sign-out pending") },
            text = {
                Text(stringResource(R.string.home_dialog_pending_logout_body, email))
            },
        )
    }

    // The top bar's action buttons get the view model and onDisconnected directly, alongside the
    // settings navigation.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Home") },
                actions = {
                    TopAppBarActionButtons(onNavigateSettings, viewModel, onDisconnected)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The banner sits outside the scrolling column, so it stays pinned under the top bar
            // while the content scrolls.
            ConnectionStatusBanner(reconnectState, { viewModel.retryConnect() })
            // Only this inner column scrolls, and its 16 dp padding applies inside the Scaffold
            // padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The status card fills the width and uses the surface colour, so it blends with
                // the top bar rather than the feature tiles.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                ) {
                    // State objects, not values, are passed here, so HomeCardContent reads them
                    // itself.
                    HomeCardContent(isConnected, onDisconnected, idleLabel, onNavigateHealthDetail, connectionState, healthStatus, caps)
                }
                Spacer(Modifier.height(20.dp))
                Text(
                    text = stringResource(R.string.home_features_section),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(12.dp))
                // FlowRow wraps the fixed 160 dp tiles onto new rows as the width allows, with 12
                // dp gaps in both directions.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // chatModeCount, isLoggedIn and caps are passed as State objects, together
                    // with isConnected and the navigation callbacks, to decide which tiles show
                    // and how they behave.
                    FeatureGrid(
                        isConnected, onNavigateChat, onNavigateChatHistory, onNavigateImage, onNavigateFiles,
                        onNavigateRecords, onNavigateTranslate, onNavigateAgent, chatModeCount, isLoggedIn, caps,
                    )
                }
            }
        }
    }
}
