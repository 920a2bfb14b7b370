/*
 * Builds HomeViewModel objects for Dagger from providers of GatewayRepository and
 * ChatHistoryRepository. The constructor stores the two providers, and each get() asks both for a
 * value and hands them to newInstance, which calls the view model constructor. A factory can
 * therefore produce any number of view models, each built from one fresh request to each provider.
 */
package ch.inss.aimobile.ui.screen.home;

import ch.inss.aimobile.data.repository.ChatHistoryRepository;
import ch.inss.aimobile.data.repository.GatewayRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<ChatHistoryRepository> chatHistoryRepositoryProvider;

  public HomeViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.chatHistoryRepositoryProvider = chatHistoryRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Argument order follows the HomeViewModel constructor. The two repository types differ, so
    // swapping them would fail to compile rather than mix them up silently.
    return newInstance(gatewayRepositoryProvider.get(), chatHistoryRepositoryProvider.get());
  }

  /**
   * Static entry point so callers can build the factory without calling its constructor.
   */
  public static HomeViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider) {
    return new HomeViewModel_Factory(gatewayRepositoryProvider, chatHistoryRepositoryProvider);
  }

  /**
   * Bypasses the providers for callers that already hold both repositories.
   */
  public static HomeViewModel newInstance(GatewayRepository gatewayRepository,
      ChatHistoryRepository chatHistoryRepository) {
    return new HomeViewModel(gatewayRepository, chatHistoryRepository);
  }
}
