/*
 * Creates AgentViewModel for Dagger from five dependencies: a GatewayRepository,
 * SettingsRepository, TtsManager, NetworkMonitor and an application Context. The constructor and
 * create() only store the providers. get() resolves all five at call time and hands them to the
 * static newInstance, which calls the AgentViewModel constructor. Each get() therefore builds a
 * new view model.
 */
package ch.inss.aimobile.ui.screen.agent;

import android.content.Context;

import ch.inss.aimobile.data.audio.TtsManager;
import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.repository.SettingsRepository;
import ch.inss.aimobile.data.util.NetworkMonitor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AgentViewModel_Factory implements Factory<AgentViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<TtsManager> ttsManagerProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * This provider holds the application Context that is passed as the last constructor argument.
   */
  private final Provider<Context> appContextProvider;

  public AgentViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TtsManager> ttsManagerProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<Context> appContextProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.ttsManagerProvider = ttsManagerProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public AgentViewModel get() {
    // The providers are resolved left to right in the constructor's parameter order. If
    // AgentViewModel's constructor changes, this call, newInstance and create() must change with
    // it.
    return newInstance(gatewayRepositoryProvider.get(), settingsRepositoryProvider.get(), ttsManagerProvider.get(), networkMonitorProvider.get(), appContextProvider.get());
  }

  public static AgentViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<TtsManager> ttsManagerProvider, Provider<NetworkMonitor> networkMonitorProvider,
      Provider<Context> appContextProvider) {
    // create() adds nothing beyond the constructor. It keeps the same five-provider order that
    // get() relies on.
    return new AgentViewModel_Factory(gatewayRepositoryProvider, settingsRepositoryProvider, ttsManagerProvider, networkMonitorProvider, appContextProvider);
  }

  public static AgentViewModel newInstance(GatewayRepository gatewayRepository,
      SettingsRepository settingsRepository, TtsManager ttsManager, NetworkMonitor networkMonitor,
      Context appContext) {
    // The arguments go straight to the constructor, so this method returns whatever the
    // constructor builds.
    return new AgentViewModel(gatewayRepository, settingsRepository, ttsManager, networkMonitor, appContext);
  }
}
