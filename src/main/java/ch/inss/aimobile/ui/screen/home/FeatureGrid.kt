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
internal fun FlowRowScope.FeatureGrid(isConnected: Boolean, onNavigateChat: Function1<String, Unit>, onNavigateChatHistory: Function1<String, Unit>, onNavigateImage: () -> Unit, onNavigateFiles: () -> Unit, onNavigateRecords: () -> Unit, onNavigateTranslate: () -> Unit, onNavigateAgent: () -> Unit, chatModeCount: State<Map<String, Int>>, isLoggedIn: State<Boolean>, caps: State<List<String>>) {
    val imageVector = Icons.AutoMirrored.Filled.Chat
    val title = stringResource(R.string.home_feature_chat)
    val subtitle = stringResource(R.string.home_feature_chat_sub)
    val z = isConnected
    // The mode key must match a key in chatModeCount. A missing key shows a count of 0, and the
    // same key is passed to the history callback.
    FeatureCard(imageVector, title, subtitle, z, { onNavigateChat("chat") }, chatModeCount.value["chat"] ?: 0, { onNavigateChatHistory("chat") })
    val imageVector2 = Icons.Default.Description
    val title2 = stringResource(R.string.home_feature_ask_docs)
    val subtitle2 = stringResource(R.string.home_feature_ask_docs_sub)
    val z2 = isConnected
    FeatureCard(imageVector2, title2, subtitle2, z2, { onNavigateChat("docs") }, chatModeCount.value["docs"] ?: 0, { onNavigateChatHistory("docs") })
    val imageVector3 = Icons.Default.Code
    val title3 = stringResource(R.string.home_feature_ask_dev)
    val subtitle3 = stringResource(R.string.home_feature_ask_dev_sub)
    val z3 = isConnected
    FeatureCard(imageVector3, title3, subtitle3, z3, { onNavigateChat("dev") }, chatModeCount.value["dev"] ?: 0, { onNavigateChatHistory("dev") })
    val imageVector4 = Icons.Default.Image
    val title4 = stringResource(R.string.home_feature_images)
    val subtitle4 = stringResource(R.string.home_feature_images_sub)
    val z4 = isConnected
    // Cards from images onward get no count and no history callback.
    FeatureCard(imageVector4, title4, subtitle4, z4, onNavigateImage)
    val imageVector5 = Icons.Default.CloudUpload
    val title5 = stringResource(R.string.home_feature_upload)
    val subtitle5 = stringResource(R.string.home_feature_upload_sub)
    val z5 = isConnected
    FeatureCard(imageVector5, title5, subtitle5, z5, onNavigateFiles)
    // Every card receives the same isConnected flag. Cards appear in call order inside the flow
    // row.
    FeatureCard(Icons.AutoMirrored.Filled.ListAlt, stringResource(R.string.home_feature_records), stringResource(R.string.home_feature_records_sub), isConnected, onNavigateRecords)
    // Reading .value here makes the grid recompose when login state changes. The translate card is
    // shown only while logged in.
    if (isLoggedIn.value) {
        FeatureCard(Icons.Default.GTranslate, stringResource(R.string.home_feature_translate), stringResource(R.string.home_feature_translate_sub), isConnected, onNavigateTranslate)
    }
    // The agent card appears only when caps holds the exact string "agent".
    if (caps.value.contains("agent")) {
        FeatureCard(Icons.Default.Description, stringResource(R.string.home_feature_agent), stringResource(R.string.home_feature_agent_sub), isConnected, onNavigateAgent)
    }
}
