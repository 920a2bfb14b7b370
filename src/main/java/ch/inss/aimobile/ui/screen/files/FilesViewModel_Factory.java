/*
 * Builds FilesViewModel objects for Dagger from two providers, one for GatewayRepository and one
 * for Context. The constructor only stores the providers, and each get() call asks both for a
 * value and passes them to newInstance, which calls the view model constructor. The static create
 * and newInstance methods let callers build the factory, or build a view model directly, without
 * calling the constructor themselves.
 */
package ch.inss.aimobile.ui.screen.files;

import android.content.Context;

import ch.inss.aimobile.data.repository.GatewayRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilesViewModel_Factory implements Factory<FilesViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<Context> contextProvider;

  public FilesViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<Context> contextProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public FilesViewModel get() {
    // Providers are read here rather than in the constructor, so nothing is resolved until a view
    // model is actually requested.
    return newInstance(gatewayRepositoryProvider.get(), contextProvider.get());
  }

  public static FilesViewModel_Factory create(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<Context> contextProvider) {
    return new FilesViewModel_Factory(gatewayRepositoryProvider, contextProvider);
  }

  /**
   * Skips the providers entirely, for callers that already hold both dependencies.
   */
  public static FilesViewModel newInstance(GatewayRepository gatewayRepository, Context context) {
    return new FilesViewModel(gatewayRepository, context);
  }
}
