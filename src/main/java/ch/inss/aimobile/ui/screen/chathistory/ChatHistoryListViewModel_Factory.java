/*
 * Builds ChatHistoryListViewModel instances from two providers: a ChatHistoryRepository and the
 * SavedStateHandle. get resolves both and delegates to newInstance, which calls the constructor.
 * create is the static entry point and only wraps the providers.
 */
package ch.inss.aimobile.ui.screen.chathistory;

import androidx.lifecycle.SavedStateHandle;

import ch.inss.aimobile.data.repository.ChatHistoryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatHistoryListViewModel_Factory implements Factory<ChatHistoryListViewModel> {
  private final Provider<ChatHistoryRepository> chatHistoryRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public ChatHistoryListViewModel_Factory(
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.chatHistoryRepositoryProvider = chatHistoryRepositoryProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public ChatHistoryListViewModel get() {
    // Both providers are resolved on each call. The SavedStateHandle therefore belongs to
    // whichever request the provider is serving at that moment.
    return newInstance(chatHistoryRepositoryProvider.get(), savedStateHandleProvider.get());
  }

  public static ChatHistoryListViewModel_Factory create(
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new ChatHistoryListViewModel_Factory(chatHistoryRepositoryProvider, savedStateHandleProvider);
  }

  /**
   * This is the single place that calls the constructor. Parameter order (repository, then saved
   * state) must match ChatHistoryListViewModel's constructor.
   */
  public static ChatHistoryListViewModel newInstance(
      ChatHistoryRepository chatHistoryRepository, SavedStateHandle savedStateHandle) {
    return new ChatHistoryListViewModel(chatHistoryRepository, savedStateHandle);
  }
}
