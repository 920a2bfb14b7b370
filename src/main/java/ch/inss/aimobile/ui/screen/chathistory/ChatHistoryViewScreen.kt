package ch.inss.aimobile.ui.screen.chathistory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import ch.inss.aimobile.R
import ch.inss.aimobile.ui.screen.chat.MessageBubble

/** One saved chat, read-only: continue it in its mode's chat, or delete it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatHistoryViewScreen(
    onResume: (String, String) -> Unit,
    onBack: () -> Unit,
    viewModel: ChatHistoryViewViewModel = hiltViewModel()
) {
    val chat by viewModel.savedChat.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val messages by viewModel.messages.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(chat?.title ?: stringResource(R.string.history_view_fallback_title), maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                },
                actions = {
                    if (chat != null) {
                        IconButton(onClick = { viewModel.delete(onBack) }) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.common_delete))
                        }
                    }
                }
            )
        }
    ) { padding ->
        val current = chat
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (loading) CircularProgressIndicator() else Text(stringResource(R.string.history_view_not_found))
            }
            return@Scaffold
        }
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(messages, key = { it.id }) { MessageBubble(message = it, onRegenerate = null) }
            }
            Button(
                onClick = { onResume(current.mode, current.id) },
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) { Text(stringResource(R.string.history_view_continue)) }
        }
    }
}
