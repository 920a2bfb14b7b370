/*
 * Builds ChatViewModel instances by keeping one Provider for each of its six constructor
 * dependencies and resolving all of them whenever get is called. The static create method only
 * wraps the six providers in a new factory. newInstance makes the actual constructor call. The
 * factory's only state is its final provider fields, so one factory can serve every request for a
 * ChatViewModel.
 */
package ch.inss.aimobile.ui.screen.chat;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import ch.inss.aimobile.data.audio.TtsManager;
import ch.inss.aimobile.data.repository.ChatHistoryRepository;
import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<ChatHistoryRepository> chatHistoryRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<TtsManager> ttsManagerProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  /**
   * The Context comes through its own provider like the other dependencies; it is passed as the
   * last argument, matching ChatViewModel's constructor.
   */
  private final Provider<Context> appContextProvider;

  public ChatViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TtsManager> ttsManagerProvider, Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> appContextProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.chatHistoryRepositoryProvider = chatHistoryRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.ttsManagerProvider = ttsManagerProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ChatViewModel get() {
    // Each provider is asked for a value on every call, so whether a repository is shared or new
    // depends on that provider. Arguments are passed in constructor order: gateway, history,
    // settings, TTS, saved state, context.
    return newInstance(gatewayRepositoryProvider.get(), chatHistoryRepositoryProvider.get(), settingsRepositoryProvider.get(), ttsManagerProvider.get(), savedStateHandleProvider.get(), appContextProvider.get());
  }

  public static ChatViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TtsManager> ttsManagerProvider, Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> appContextProvider) {
    return new ChatViewModel_Factory(gatewayRepositoryProvider, chatHistoryRepositoryProvider, settingsRepositoryProvider, ttsManagerProvider, savedStateHandleProvider, appContextProvider);
  }

  /**
   * get and any caller that already holds resolved dependencies both build through this method. A
   * change to ChatViewModel's constructor must be mirrored here, in get, in create and in the
   * fields.
   */
  public static ChatViewModel newInstance(GatewayRepository gatewayRepository,
      ChatHistoryRepository chatHistoryRepository, SettingsRepository settingsRepository,
      TtsManager ttsManager, SavedStateHandle savedStateHandle, Context appContext) {
    return new ChatViewModel(gatewayRepository, chatHistoryRepository, settingsRepository, ttsManager, savedStateHandle, appContext);
  }
}
