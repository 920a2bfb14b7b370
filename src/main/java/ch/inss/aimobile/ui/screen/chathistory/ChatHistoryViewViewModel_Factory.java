/*
 * Builds ChatHistoryViewViewModel instances from a ChatHistoryRepository provider and a
 * SavedStateHandle provider. get resolves both and passes them to newInstance, which performs the
 * constructor call. create only wraps the two providers.
 */
package ch.inss.aimobile.ui.screen.chathistory;

import androidx.lifecycle.SavedStateHandle;

import ch.inss.aimobile.data.repository.ChatHistoryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatHistoryViewViewModel_Factory implements Factory<ChatHistoryViewViewModel> {
  private final Provider<ChatHistoryRepository> chatHistoryRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public ChatHistoryViewViewModel_Factory(
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.chatHistoryRepositoryProvider = chatHistoryRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatHistoryViewViewModel get() {
    // Both dependencies are resolved anew on each get. Any arguments the ViewModel reads from the
    // saved state come from whatever handle the provider supplies for that request.
    return newInstance(chatHistoryRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static ChatHistoryViewViewModel_Factory create(
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatHistoryViewViewModel_Factory(chatHistoryRepositoryProvider, savedStateHandleProvider);
  }

  /**
   * Shared by get and by direct callers. The argument order must stay the same as in
   * ChatHistoryViewViewModel's constructor.
   */
  public static ChatHistoryViewViewModel newInstance(
      ChatHistoryRepository chatHistoryRepository, SavedStateHandle savedStateHandle) {
    return new ChatHistoryViewViewModel(chatHistoryRepository, savedStateHandle);
  }
}
