/*
 * Lists the saved chats that the view model exposes for its mode, redrawing whenever savedChats
 * emits. The mode picks the title: "docs" and "dev" have their own, and any other value falls back
 * to the chat title. An empty list shows a centred message instead of the list. Otherwise each
 * card shows the chat's title, save time and message count, opens the chat by id when tapped, and
 * deletes it through the view model from its icon.
 */
package ch.inss.aimobile.ui.screen.chathistory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ch.inss.aimobile.R
import ch.inss.aimobile.data.util.DateUtils
import org.json.JSONArray

/** The saved chats of one mode, newest first: tap one to open it, or delete it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatHistoryListScreen(
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: ChatHistoryListViewModel = hiltViewModel()
) {
    // collectAsState without an initial value only accepts a StateFlow, so the first frame already
    // shows savedChats' current list.
    val chats by viewModel.savedChats.collectAsState()
    val title = when (viewModel.mode) {
        "docs" -> R.string.history_docs_title
        "dev" -> R.string.history_dev_title
        else -> R.string.history_chat_title
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                }
            )
        }
    ) { padding ->
        if (chats.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.history_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // return@Scaffold leaves only the content lambda, so the top bar stays and the list is
            // skipped.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by chat id keeps each row tied to its chat when another chat is deleted and
            // the rows shift. Each row parses messagesJson just to count its entries, so JSON that
            // fails to parse counts as 0 messages.
            items(chats, key = { it.id }) { chat ->
                val count = runCatching { JSONArray(chat.messagesJson).length() }.getOrDefault(0)
                Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(chat.id) }) {
                    // Only the start is padded; the delete IconButton's own size spaces the end.
                    Row(modifier = Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f).padding(vertical = 12.dp)) {
                            Text(chat.title, style = MaterialTheme.typography.titleSmall, maxLines = 2)
                            // The count both picks the plural form and fills its placeholder, so
                            // with 3 messages the form for 3 is chosen and shows 3.
                            Text(
                                DateUtils.formatLocalDateTimeShort(chat.savedAt) + " · " +
                                    pluralStringResource(R.plurals.history_messages_count_p, count, count),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The tap calls viewModel.delete directly, and the row disappears once
                        // savedChats emits a list without that chat.
                        IconButton(onClick = { viewModel.delete(chat.id) }) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.common_delete))
                        }
                    }
                }
            }
        }
    }
}
