/*
 * Builds ImageViewModel objects for Dagger from five providers: the gateway repository, image
 * history, settings, an image disk cache and an application Context. The constructor only stores
 * the providers. Each get() call then asks every provider for one value and passes the five
 * results, in constructor order, to newInstance, which builds the view model. The static create
 * method wraps the same five providers in a new factory, and newInstance lets code that already
 * holds the dependencies build a view model without any provider.
 */
package ch.inss.aimobile.ui.screen.image;

import android.content.Context;

import ch.inss.aimobile.data.repository.GatewayRepository;
import ch.inss.aimobile.data.repository.ImageHistoryRepository;
import ch.inss.aimobile.data.repository.SettingsRepository;
import ch.inss.aimobile.data.util.ImageDiskCache;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageViewModel_Factory implements Factory<ImageViewModel> {
  private final Provider<GatewayRepository> gatewayRepositoryProvider;

  private final Provider<ImageHistoryRepository> imageHistoryRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ImageDiskCache> imageDiskCacheProvider;

  /**
   * Supplies the Context passed as the view model's last argument, named appContext in the
   * constructor call.
   */
  private final Provider<Context> appContextProvider;

  public ImageViewModel_Factory(Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ImageHistoryRepository> imageHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ImageDiskCache> imageDiskCacheProvider, Provider<Context> appContextProvider) {
    this.gatewayRepositoryProvider = gatewayRepositoryProvider;
    this.imageHistoryRepositoryProvider = imageHistoryRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.imageDiskCacheProvider = imageDiskCacheProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public ImageViewModel get() {
    // Each call makes five provider requests, one per dependency. For example, three get() calls
    // make fifteen requests and return three separate view models.
    return newInstance(gatewayRepositoryProvider.get(), imageHistoryRepositoryProvider.get(), settingsRepositoryProvider.get(), imageDiskCacheProvider.get(), appContextProvider.get());
  }

  public static ImageViewModel_Factory create(
      Provider<GatewayRepository> gatewayRepositoryProvider,
      Provider<ImageHistoryRepository> imageHistoryRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ImageDiskCache> imageDiskCacheProvider, Provider<Context> appContextProvider) {
    // Passes the providers through unchanged, in the same order as the constructor.
    return new ImageViewModel_Factory(gatewayRepositoryProvider, imageHistoryRepositoryProvider, settingsRepositoryProvider, imageDiskCacheProvider, appContextProvider);
  }

  /**
   * The five parameter types are all distinct, so passing them in the wrong order fails at compile
   * time.
   */
  public static ImageViewModel newInstance(GatewayRepository gatewayRepository,
      ImageHistoryRepository imageHistoryRepository, SettingsRepository settingsRepository,
      ImageDiskCache imageDiskCache, Context appContext) {
    return new ImageViewModel(gatewayRepository, imageHistoryRepository, settingsRepository, imageDiskCache, appContext);
  }
}
