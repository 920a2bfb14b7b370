/*
 * Renders a health detail screen from four HomeViewModel flows: connection state, probe results,
 * the capability list and the transport label. A connection card and a backend card always appear.
 * A capabilities card appears only when the list is non-empty, and an image card only when it
 * contains "image". Raw probe text goes through parseHealthFields into label/value pairs.
 * DetailRow then colours each value by keyword checks, falling back to the caller's ok flag.
 */
package ch.inss.aimobile.ui.screen.healthdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.inss.aimobile.R
import ch.inss.aimobile.data.repository.ConnectionState
import ch.inss.aimobile.ui.screen.home.HealthStatus
import ch.inss.aimobile.ui.screen.home.HomeViewModel
import ch.inss.aimobile.ui.theme.StatusConnected
import ch.inss.aimobile.ui.theme.StatusDisconnected
import ch.inss.aimobile.ui.theme.StatusWarning

import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HealthDetailScreen(
    viewModel: HomeViewModel,
    onBack: () -> Unit
) {
    // Each flow is collected as Compose state, so any change recomposes the whole screen.
    val connectionState by viewModel.connectionState.collectAsState()
    val healthStatus by viewModel.healthStatus.collectAsState()
    val caps by viewModel.caps.collectAsState()
    val transportLabel by viewModel.transportLabel.collectAsState()

    // The three display names are resolved once here and passed into capabilitiesCardContent as
    // plain strings.
    val capChatName = stringResource(R.string.health_cap_name_chat)
    val capRagName = stringResource(R.string.health_cap_name_rag)
    val capImageName = stringResource(R.string.health_cap_name_image)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.health_detail_title)) },
                navigationIcon = {
                    backNavigationIcon(onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Computed once and shared by the capabilities, backend and image cards, so they all
            // switch to their offline look together.
            val isConnected = connectionState == ConnectionState.CONNECTED

            HealthCard(title = stringResource(R.string.health_card_connection)) {
                connectionCardContent(connectionState, transportLabel)
            }
            if (caps.isNotEmpty()) {
                HealthCard(title = stringResource(R.string.health_card_capabilities)) {
                    capabilitiesCardContent(
                        caps = caps,
                        capChatName = capChatName,
                        capRagName = capRagName,
                        capImageName = capImageName,
                        isConnected = isConnected,
                    )
                }
            }
            HealthCard(title = stringResource(R.string.health_card_backend)) {
                backendCardContent(isConnected = isConnected, healthStatus = healthStatus)
            }
            // The literal must match the "image" branch in capabilitiesCardContent; the card is
            // tied to the gateway advertising that capability, not to whether an image probe
            // result exists.
            if (caps.contains("image")) {
                HealthCard(title = stringResource(R.string.health_card_image_gen)) {
                    imageCardContent(isConnected = isConnected, healthStatus = healthStatus)
                }
            }
        }
    }
}

@Composable
private fun backNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
    }
}

@Composable
private fun connectionCardContent(connectionState: ConnectionState, transportLabel: String?) {
    // This when is used as a value over an enum, so it must cover every ConnectionState; adding a
    // state fails to compile until a label is added here.
    val state = when (connectionState) {
        ConnectionState.CONNECTED -> stringResource(R.string.health_conn_connected)
        ConnectionState.CONNECTING -> stringResource(R.string.health_conn_connecting)
        ConnectionState.ERROR -> stringResource(R.string.health_conn_error)
        ConnectionState.DISCONNECTED -> stringResource(R.string.health_conn_disconnected)
    }
    // Only CONNECTED passes ok as true, so a status text that matches none of DetailRow's keywords
    // is shown in the warning colour.
    DetailRow("Status", state, connectionState == ConnectionState.CONNECTED)
    // The gateway names its transport only while a connection is open.
    transportLabel?.let { DetailRow("Transport", it, true) }
}

/** One row per capability: known names get their display name, others show as sent. */
@Composable
private fun capabilitiesCardContent(
    caps: List<String>,
    capChatName: String,
    capRagName: String,
    capImageName: String,
    isConnected: Boolean,
) {
    // One value string and one ok flag apply to every row, so all capabilities share the same text
    // and colour.
    val value = stringResource(if (isConnected) R.string.health_cap_active else R.string.health_cap_unavailable)
    caps.forEach { cap ->
        val name = when (cap) {
            "chat" -> capChatName
            "rag" -> capRagName
            "image" -> capImageName
            else -> cap
        }
        // For example, caps ["chat", "vision"] yields the chat display name and "vision"
        // unchanged, both with the same value.
        DetailRow(name, value, isConnected)
    }
}

@Composable
private fun backendCardContent(isConnected: Boolean, healthStatus: HealthStatus) {
    // Same path as the image card, reading the backend fields of HealthStatus.
    probeRows(isConnected, healthStatus.backend, healthStatus.backendOk)
}

@Composable
private fun imageCardContent(isConnected: Boolean, healthStatus: HealthStatus) {
    probeRows(isConnected, healthStatus.image, healthStatus.imageOk)
}

/** Offline shows one disconnected row; otherwise the probe's answer, field by field. */
@Composable
private fun probeRows(isConnected: Boolean, raw: String?, ok: Boolean) {
    // When offline, any stale probe text is ignored and a single disconnected row is shown.
    if (!isConnected) {
        DetailRow("Status", stringResource(R.string.health_conn_disconnected), false)
        return
    }
    // ok is passed to every parsed row, but DetailRow's keyword checks take precedence over it.
    parseHealthFields(raw).forEach { (label, value) -> DetailRow(label, value, ok) }
}

fun parseHealthFields(raw: String?): List<Pair<String, String>> {
    // A null answer means no probe result yet. "Checking..." must stay identical to the string
    // DetailRow greys out.
    if (raw == null) return listOf("Status" to "Checking...")

    var text = raw.trim()

    // Strip a leading tag such as "[some_tag] "
    text = text.replace(Regex("^\\[[\\w_]+\\]\\s*"), "")

    return try {
        // Only an object, or the first element of an array, is read. An array whose first element
        // is not an object gives null and falls to the plain-text branch.
        val obj: JSONObject? = when {
            text.startsWith("{") -> JSONObject(text)
            text.startsWith("[") -> JSONArray(text).optJSONObject(0)
            else -> null
        }

        if (obj != null) {
            // Each top-level scalar key becomes one row. Nested objects and arrays are dropped
            // rather than flattened.
            obj.keys().asSequence()
                .mapNotNull { key ->
                    val value = obj.get(key)
                    if (value is JSONObject || value is JSONArray) return@mapNotNull null

                    // Underscores and dashes become spaces and each word is capitalised:
                    // "response_time-ms" becomes "Response Time Ms".
                    val label = key
                        .replace('_', ' ')
                        .replace('-', ' ')
                        .split(' ')
                        .joinToString(" ") { word ->
                            word.replaceFirstChar { it.uppercase() }
                        }
                    // Only the exact key contextLength gets a unit, so 4096 is shown as "4096
                    // Tokens".
                    val suffix = if (key == "contextLength") " Tokens" else ""

                    val stringVal = value.toString()
                    val valLower = stringVal.lowercase()
                    // Known status words are fully uppercased, so "up" becomes "UP". Anything else
                    // only gets its first character raised, so true becomes "True", which
                    // DetailRow still matches as TRUE.
                    val shownVal = if (valLower in setOf("ok", "up", "down", "error", "healthy", "unhealthy"))
                        stringVal.uppercase()
                    else
                        stringVal.replaceFirstChar { it.uppercase() }

                    label to "$shownVal$suffix"
                }
                .toList()
                .ifEmpty { listOf("Response" to text) }
        } else {
            // Plain text like "server is responsive" becomes "Server is responsive", which
            // DetailRow colours as healthy.
            val formatted = text.replaceFirstChar { it.uppercase() }
            listOf("Status" to formatted)
        }
    } catch (e: Exception) {
        // Malformed JSON throws while parsing and lands here. The stripped text is shown as-is,
        // without capitalising.
        listOf("Status" to text)
    }
}

@Composable
private fun HealthCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // The title sits above the caller's rows; content runs in this Column's scope, so it
        // stacks rows vertically.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
fun DetailRow(label: String, value: String, ok: Boolean) {
    // All keyword checks compare against the uppercased value, so matching ignores case.
    val uppercaseVal = value.uppercase()
    val trimmed = value.trimStart()
    // A failure word counts at the start or after ": ". For example, "Redis: DOWN" and
    // "Disconnected" are both shown in red.
    val isDownCheck = listOf("DOWN", "ERROR", "UNHEALTHY", "DISCONNECTED", "OFFLINE", "FAIL").any { word ->
        uppercaseVal.startsWith(word) || uppercaseVal.contains(": $word")
    }
    // A leading minus, as in "-1", is treated as a sentinel and shown as a warning before any word
    // check.
    val isNegativeNumber = trimmed.startsWith('-')
    val isHealthyWord = uppercaseVal in setOf("UP", "OK", "HEALTHY", "CONNECTED") || 
        uppercaseVal.startsWith("SERVER IS RESPONSIVE") ||
        uppercaseVal.startsWith("CONNECTED") ||
        uppercaseVal.startsWith("ACTIVE")
    val isPendingWord = uppercaseVal == "N/A" || uppercaseVal == "UNKNOWN" || uppercaseVal == "UNAVAILABLE"

    // The first matching branch wins. "Checking..." stays grey even with ok false, "False" stays
    // neutral, and only a value matching no keyword falls back to the ok flag.
    val valueColor = when {
        value == "Checking..." -> MaterialTheme.colorScheme.onSurfaceVariant
        isNegativeNumber -> StatusWarning
        isDownCheck -> StatusDisconnected
        isPendingWord -> StatusWarning
        uppercaseVal == "FALSE" -> MaterialTheme.colorScheme.onSurface
        uppercaseVal == "TRUE" -> StatusConnected
        isHealthyWord -> StatusConnected
        !ok -> StatusWarning
        else -> MaterialTheme.colorScheme.onSurface
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Label and value split the row 35/65. The value is limited to one line and cut with an
        // ellipsis, so long probe texts never wrap.
        Text(label, modifier = Modifier.weight(0.35f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text = value,
            modifier = Modifier.weight(0.65f),
            style = MaterialTheme.typography.bodySmall,
            color = valueColor,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
