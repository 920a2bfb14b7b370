/*
 * Loads one saved chat once at creation, turns its stored JSON into messages, and exposes the
 * chat, its messages and a loading flag. Loading is cleared only after chat and messages are set.
 * So a null chat with loading false means the chat was not found. A null chat with loading true
 * means it is still loading. Deleting removes the loaded chat, then calls back.
 */
package ch.inss.aimobile.ui.screen.chathistory

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.data.model.ChatMessage
import ch.inss.aimobile.data.model.SavedChat
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

@HiltViewModel
class ChatHistoryViewViewModel @Inject constructor(
    private val chatHistoryRepository: ChatHistoryRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * A missing argument becomes an empty id, which is still passed to getById.
     */
    private val chatId: String = savedStateHandle["chatId"] ?: ""

    private val _savedChat = MutableStateFlow<SavedChat?>(null)
    val savedChat: StateFlow<SavedChat?> = _savedChat.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    init {
        viewModelScope.launch {
            val chat = chatHistoryRepository.getById(chatId)
            _savedChat.value = chat
            _messages.value = if (chat != null) deserializeMessages(chat.messagesJson) else emptyList()
            _loading.value = false
        }
    }

    fun delete(onDone: () -> Unit) {
        // Does nothing while loading or when no chat was found, so onDone is not called then.
        val chat = _savedChat.value ?: return
        viewModelScope.launch {
            chatHistoryRepository.remove(chat.id)
            // Runs only after remove returns; if remove throws, onDone is skipped.
            onDone()
        }
    }

    // Malformed JSON yields an empty list instead of an error
    private fun deserializeMessages(json: String): List<ChatMessage> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // Each element needs string values for role, content and id. One missing key discards
            // every message. The timestamp defaults to 0 and the fourth argument is always false.
            ChatMessage(
                obj.getString("role"),
                obj.getString("content"),
                obj.getString("id"),
                false,
                obj.optLong("timestamp", 0L)
            )
        }
    } catch (_: Exception) {
        emptyList()
    }
}
