/*
 * Supplies ProfileRepository to Dagger from a Context and SecureStorage. get() resolves both
 * providers at call time, Context first, and passes them to the static provideProfileRepository.
 * That method forwards them to AppModule and rejects a null result.
 */
package ch.inss.aimobile.di;

import android.content.Context;

import ch.inss.aimobile.data.preferences.SecureStorage;
import ch.inss.aimobile.data.repository.ProfileRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideProfileRepositoryFactory implements Factory<ProfileRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  public AppModule_ProvideProfileRepositoryFactory(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider) {
    this.contextProvider = contextProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public ProfileRepository get() {
    // Both dependencies are fetched again on every get(). Whether the same instances come back
    // depends on the scoping of their providers.
    return provideProfileRepository(contextProvider.get(), secureStorageProvider.get());
  }

  public static AppModule_ProvideProfileRepositoryFactory create(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider) {
    return new AppModule_ProvideProfileRepositoryFactory(contextProvider, secureStorageProvider);
  }

  public static ProfileRepository provideProfileRepository(Context context,
      SecureStorage secureStorage) {
    // checkNotNullFromProvides turns a null from the module method into an immediate exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProfileRepository(context, secureStorage));
  }
}
