/*
 * Builds TranslateViewModel instances for Dagger from two stored providers. Each get() call
 * resolves the gateway and settings repositories and passes them to newInstance, which calls the
 * constructor. The static create() wraps the same two providers.
 */
package ch.inss.aimobile.ui.screen.translate;

import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TranslateViewModel_Factory implements Factory<TranslateViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public TranslateViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public TranslateViewModel get() {
    // The gateway provider is called before the settings provider; an exception from either one
    // stops construction.
    return newInstance(gatewayRepositoryProvider.get(), settingsRepositoryProvider.get());
  }

  public static TranslateViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new TranslateViewModel_Factory(gatewayRepositoryProvider, settingsRepositoryProvider);
  }

  public static TranslateViewModel newInstance(GatewayRepository gatewayRepository,
      SettingsRepository settingsRepository) {
    return new TranslateViewModel(gatewayRepository, settingsRepository);
  }
}
