/*
 * Builds SettingsViewModel instances for Dagger. The constructor stores one Provider per
 * dependency. Each get() call resolves all six providers and passes the values to newInstance,
 * which calls the SettingsViewModel constructor. The static create() builds the factory from the
 * same providers. Arguments are passed by position, so the order here follows the
 * SettingsViewModel constructor's parameter order.
 */
package ch.inss.aimobile.ui.screen.settings;

import android.content.Context;

import ch.inss.aimobile.data.repository.ChatHistoryRepository;
import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.repository.ImageHistoryRepository;
import ch.inss.aimobile.data.repository.ProfileRepository;
import ch.inss.aimobile.data.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Providers are kept instead of resolved values, so each dependency is looked up on every get()
   * call rather than when the factory is built.
   */
  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<ChatHistoryRepository> chatHistoryRepositoryProvider;

  private final Provider<ImageHistoryRepository> imageHistoryRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<Context> contextProvider;

  public SettingsViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider,
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<ImageHistoryRepository> imageHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<Context> contextProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.chatHistoryRepositoryProvider = chatHistoryRepositoryProvider;
    this.imageHistoryRepositoryProvider = imageHistoryRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are called in field order. Whether a repository is shared or new for each view
    // model depends on how its Provider is bound. An exception from any provider escapes before
    // the view model exists.
    return newInstance(profileRepositoryProvider.get(), gatewayRepositoryProvider.get(), chatHistoryRepositoryProvider.get(), imageHistoryRepositoryProvider.get(), settingsRepositoryProvider.get(), contextProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ChatHistoryRepository> chatHistoryRepositoryProvider,
      Provider<ImageHistoryRepository> imageHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<Context> contextProvider) {
    return new SettingsViewModel_Factory(profileRepositoryProvider, gatewayRepositoryProvider, chatHistoryRepositoryProvider, imageHistoryRepositoryProvider, settingsRepositoryProvider, contextProvider);
  }

  /**
   * Lets a caller that already holds the six dependencies build the view model without Provider
   * wrappers; get() also goes through this method.
   */
  public static SettingsViewModel newInstance(ProfileRepository profileRepository,
      GatewayRepository gatewayRepository, ChatHistoryRepository chatHistoryRepository,
      ImageHistoryRepository imageHistoryRepository, SettingsRepository settingsRepository,
      Context context) {
    return new SettingsViewModel(profileRepository, gatewayRepository, chatHistoryRepository, imageHistoryRepository, settingsRepository, context);
  }
}
