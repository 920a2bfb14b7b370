/*
 * Lays out the home screen's feature cards inside a flow row. Three chat cards come first, keyed
 * "chat", "docs" and "dev", followed by image, upload and records cards. Translate and agent cards
 * are added only under conditions. Each chat card passes its key to both navigation callbacks and
 * reads its count from chatModeCount. Every card receives isConnected. The State parameters are
 * read through .value during composition.
 */
package ch.inss.aimobile.ui.screen.home

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.GTranslate
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import ch.inss.aimobile.R

/** 主功能入口网格 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.FeatureGrid(isConnected: Boolean, onNavigateChat: (String) -> Unit, onNavigateChatHistory: (String) -> Unit, onNavigateImage: () -> Unit, onNavigateFiles: () -> Unit, onNavigateRecords: () -> Unit, onNavigateTranslate: () -> Unit, onNavigateAgent: () -> Unit, chatModeCount: State<Map<String, Int>>, isLoggedIn: State<Boolean>, caps: State<List<String>>) {
    // A key missing from chatModeCount falls back to 0, so an empty map gives every chat card a
    // count of 0. The final lambda opens that mode's history.
    FeatureCard(Icons.AutoMirrored.Filled.Chat, stringResource(R.string.home_feature_chat), stringResource(R.string.home_feature_chat_sub), isConnected, { onNavigateChat("chat") }, chatModeCount.value["chat"] ?: 0, { onNavigateChatHistory("chat") })
    FeatureCard(Icons.Default.Description, stringResource(R.string.home_feature_ask_docs), stringResource(R.string.home_feature_ask_docs_sub), isConnected, { onNavigateChat("docs") }, chatModeCount.value["docs"] ?: 0, { onNavigateChatHistory("docs") })
    FeatureCard(Icons.Default.Code, stringResource(R.string.home_feature_ask_dev), stringResource(R.string.home_feature_ask_dev_sub), isConnected, { onNavigateChat("dev") }, chatModeCount.value["dev"] ?: 0, { onNavigateChatHistory("dev") })
    // The image, upload and records cards pass no count and no history callback, only their plain
    // navigation lambda.
    FeatureCard(Icons.Default.Image, stringResource(R.string.home_feature_images), stringResource(R.string.home_feature_images_sub), isConnected, onNavigateImage)
    FeatureCard(Icons.Default.CloudUpload, stringResource(R.string.home_feature_upload), stringResource(R.string.home_feature_upload_sub), isConnected, onNavigateFiles)
    FeatureCard(Icons.AutoMirrored.Filled.ListAlt, stringResource(R.string.home_feature_records), stringResource(R.string.home_feature_records_sub), isConnected, onNavigateRecords)
    // The translate card is composed only while isLoggedIn is true. When it is false, the card is
    // left out entirely and the row has one card fewer.
    if (isLoggedIn.value) {
        FeatureCard(Icons.Default.GTranslate, stringResource(R.string.home_feature_translate), stringResource(R.string.home_feature_translate_sub), isConnected, onNavigateTranslate)
    }
    // The agent card needs the exact string "agent" in caps. An empty list, or an entry with
    // different casing, leaves it out.
    if (caps.value.contains("agent")) {
        FeatureCard(Icons.Default.Description, stringResource(R.string.home_feature_agent), stringResource(R.string.home_feature_agent_sub), isConnected, onNavigateAgent)
    }
}
