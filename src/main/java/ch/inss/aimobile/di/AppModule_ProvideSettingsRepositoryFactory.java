/*
 * Supplies SettingsRepository to Dagger from a Context and SecureStorage. get() resolves both
 * providers when called and passes them to the static provideSettingsRepository. That method
 * delegates to AppModule and throws if the module returns null.
 */
package ch.inss.aimobile.di;

import android.content.Context;

import ch.inss.aimobile.data.preferences.SecureStorage;
import ch.inss.aimobile.data.repository.SettingsRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSettingsRepositoryFactory implements Factory<SettingsRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  public AppModule_ProvideSettingsRepositoryFactory(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider) {
    this.contextProvider = contextProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public SettingsRepository get() {
    // Context is resolved before SecureStorage. Each get() queries both providers again, so this
    // factory caches nothing between calls.
    return provideSettingsRepository(contextProvider.get(), secureStorageProvider.get());
  }

  public static AppModule_ProvideSettingsRepositoryFactory create(
      Provider<Context> contextProvider, Provider<SecureStorage> secureStorageProvider) {
    return new AppModule_ProvideSettingsRepositoryFactory(contextProvider, secureStorageProvider);
  }

  public static SettingsRepository provideSettingsRepository(Context context,
      SecureStorage secureStorage) {
    // A null result from AppModule's method fails here with an exception and is never handed on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSettingsRepository(context, secureStorage));
  }
}
