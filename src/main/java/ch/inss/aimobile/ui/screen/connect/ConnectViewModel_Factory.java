/*
 * Builds ConnectViewModel instances from four providers: the gateway repository, the profile
 * repository, a NetworkMonitor and a Context. get resolves all four and hands them to newInstance,
 * which calls the constructor. The static create method only wraps the providers. The factory
 * holds no state besides these final fields.
 */
package ch.inss.aimobile.ui.screen.connect;

import android.content.Context;

import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.repository.ProfileRepository;
import ch.inss.aimobile.data.util.NetworkMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectViewModel_Factory implements Factory<ConnectViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Unlike ChatViewModel_Factory, this provider is not named as an application context. The
   * context passed in depends on the binding behind this provider.
   */
  private final Provider<Context> contextProvider;

  public ConnectViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<Context> contextProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectViewModel get() {
    // All four providers are resolved on each call, in constructor order: gateway, profile,
    // network monitor, context.
    return newInstance(gatewayRepositoryProvider.get(), profileRepositoryProvider.get(), networkMonitorProvider.get(), contextProvider.get());
  }

  public static ConnectViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<NetworkMonitor> networkMonitorProvider, Provider<Context> contextProvider) {
    return new ConnectViewModel_Factory(gatewayRepositoryProvider, profileRepositoryProvider, networkMonitorProvider, contextProvider);
  }

  /**
   * This is the only constructor call for ConnectViewModel in the factory. Adding or reordering
   * constructor parameters needs matching changes here, in get, in create and in the provider
   * fields.
   */
  public static ConnectViewModel newInstance(GatewayRepository gatewayRepository,
      ProfileRepository profileRepository, NetworkMonitor networkMonitor, Context context) {
    return new ConnectViewModel(gatewayRepository, profileRepository, networkMonitor, context);
  }
}
