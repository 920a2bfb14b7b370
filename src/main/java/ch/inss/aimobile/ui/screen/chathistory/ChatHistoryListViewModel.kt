/*
 * Supplies the saved chats for one mode, newest first, as UI state, and deletes chats by id. The
 * repository flow for the mode is sorted by savedAt and held as a StateFlow. The list changes only
 * when that flow emits again, never locally after a delete.
 */
package ch.inss.aimobile.ui.screen.chathistory

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.inss.aimobile.data.model.SavedChat
import ch.inss.aimobile.data.repository.ChatHistoryRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ChatHistoryListViewModel @Inject constructor(
    private val chatHistoryRepository: ChatHistoryRepository,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Read once from the navigation arguments; when the "mode" key is absent, "chat" is used.
     */
    val mode: String = savedStateHandle["mode"] ?: "chat"

    /**
     * Starts as an empty list. The repository flow stays subscribed for five seconds after the
     * last collector leaves, so a quick configuration change does not restart it.
     */
    val savedChats: StateFlow<List<SavedChat>> =
        chatHistoryRepository.entriesForMode(mode)
            .map { it.sortedByDescending { e -> e.savedAt } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun delete(chatId: String) {
        viewModelScope.launch { chatHistoryRepository.remove(chatId) }
    }
}
