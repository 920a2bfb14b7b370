/*
 * Builds LoginViewModel objects for Dagger from five providers: the gateway repository, chat
 * history, settings, image history and a Context. The constructor stores the providers without
 * reading them. Each get() call asks all five for a value and passes the results to newInstance in
 * constructor order. The static create and newInstance methods let callers build either the
 * factory or a single view model without going through the constructor. A factory can therefore
 * produce any number of view models, each built from one fresh request to each provider.
 */
package ch.inss.aimobile.ui.screen.login;

import android.content.Context;

import ch.inss.aimobile.data.repository.ChatHistoryRepository;
import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.repository.ImageHistoryRepository;
import ch.inss.aimobile.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<ChatHistoryRepository> chatHistoryRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ImageHistoryRepository> imageHistoryRepositoryProvider;

  /**
   * Supplies the Context given to the view model as its last argument.
   */
  private final Provider<Context> contextProvider;

  public LoginViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ImageHistoryRepository> imageHistoryRepositoryProvider,
      Provider<Context> contextProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.chatHistoryRepositoryProvider = chatHistoryRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.imageHistoryRepositoryProvider = imageHistoryRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LoginViewModel get() {
    // Providers are read only here, so each view model gets whatever value each provider returns
    // at request time. For example, two get() calls make ten provider requests.
    return newInstance(gatewayRepositoryProvider.get(), chatHistoryRepositoryProvider.get(), settingsRepositoryProvider.get(), imageHistoryRepositoryProvider.get(), contextProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ImageHistoryRepository> imageHistoryRepositoryProvider,
      Provider<Context> contextProvider) {
    // Keeps the same provider order as the constructor.
    return new LoginViewModel_Factory(gatewayRepositoryProvider, chatHistoryRepositoryProvider, settingsRepositoryProvider, imageHistoryRepositoryProvider, contextProvider);
  }

  /**
   * The five parameter types are all distinct, so a misordered call does not compile.
   */
  public static LoginViewModel newInstance(GatewayRepository gatewayRepository,
      ChatHistoryRepository chatHistoryRepository, SettingsRepository settingsRepository,
      ImageHistoryRepository imageHistoryRepository, Context context) {
    return new LoginViewModel(gatewayRepository, chatHistoryRepository, settingsRepository, imageHistoryRepository, context);
  }
}
