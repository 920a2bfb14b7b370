/*
 * Supplies GatewayRepository to Dagger from three dependencies: a CoroutineScope, SecureStorage
 * and NetworkMonitor. get() resolves each provider when called, in the order scope, storage,
 * monitor. It passes the results to the static provideGatewayRepository, which forwards them to
 * AppModule and rejects a null result.
 */
package ch.inss.aimobile.di;

import ch.inss.aimobile.data.preferences.SecureStorage;
import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.util.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class AppModule_ProvideGatewayRepositoryFactory implements Factory<GatewayRepository> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  public AppModule_ProvideGatewayRepositoryFactory(Provider<CoroutineScope> scopeProvider,
      Provider<SecureStorage> secureStorageProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.scopeProvider = scopeProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public GatewayRepository get() {
    // The providers are queried on every get(), so any unscoped dependency is obtained again on
    // each call. The argument order must match the parameters of provideGatewayRepository.
    return provideGatewayRepository(scopeProvider.get(), secureStorageProvider.get(), networkMonitorProvider.get());
  }

  public static AppModule_ProvideGatewayRepositoryFactory create(
      Provider<CoroutineScope> scopeProvider, Provider<SecureStorage> secureStorageProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new AppModule_ProvideGatewayRepositoryFactory(scopeProvider, secureStorageProvider, networkMonitorProvider);
  }

  public static GatewayRepository provideGatewayRepository(CoroutineScope scope,
      SecureStorage secureStorage, NetworkMonitor networkMonitor) {
    // A null returned by the module method raises an exception here instead of reaching the
    // caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideGatewayRepository(scope, secureStorage, networkMonitor));
  }
}
