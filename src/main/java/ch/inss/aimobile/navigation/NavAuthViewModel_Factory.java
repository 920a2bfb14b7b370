/*
 * Creates NavAuthViewModel for Dagger from a GatewayRepository. get() resolves the repository from
 * its provider on each call and passes it to the static newInstance, which calls the constructor.
 */
package ch.inss.aimobile.navigation;

import ch.inss.aimobile.data.repository.GatewayRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NavAuthViewModel_Factory implements Factory<NavAuthViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  public NavAuthViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
  }

  @Override
  public NavAuthViewModel get() {
    return newInstance(gatewayRepositoryProvider.get());
  }

  public static NavAuthViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider) {
    return new NavAuthViewModel_Factory(gatewayRepositoryProvider);
  }

  public static NavAuthViewModel newInstance(GatewayRepository gatewayRepository) {
    // Each call produces a new view model. This factory keeps no reference to the objects it
    // creates.
    return new NavAuthViewModel(gatewayRepository);
  }
}
