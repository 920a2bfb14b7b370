/*
 * Supplies ImageHistoryRepository to Dagger. get() obtains a Context from its provider and calls
 * the static provideImageHistoryRepository, which delegates to AppModule and rejects a null
 * result.
 */
package ch.inss.aimobile.di;

import android.content.Context;

import ch.inss.aimobile.data.repository.ImageHistoryRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideImageHistoryRepositoryFactory implements Factory<ImageHistoryRepository> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideImageHistoryRepositoryFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageHistoryRepository get() {
    return provideImageHistoryRepository(contextProvider.get());
  }

  public static AppModule_ProvideImageHistoryRepositoryFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideImageHistoryRepositoryFactory(contextProvider);
  }

  public static ImageHistoryRepository provideImageHistoryRepository(Context context) {
    // If AppModule returns null, checkNotNullFromProvides throws at this point, so callers never
    // receive a null repository.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideImageHistoryRepository(context));
  }
}
