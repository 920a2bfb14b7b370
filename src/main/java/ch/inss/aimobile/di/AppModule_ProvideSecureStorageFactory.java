/*
 * Hands AppModule a Context from the provider each time get() is called and returns the
 * SecureStorage the module makes from it. The static provideSecureStorage serves callers that
 * already have a Context, and throws if the module gives back null.
 */
package ch.inss.aimobile.di;

import android.content.Context;

import ch.inss.aimobile.data.preferences.SecureStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideSecureStorageFactory implements Factory<SecureStorage> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideSecureStorageFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SecureStorage get() {
    return provideSecureStorage(contextProvider.get());
  }

  public static AppModule_ProvideSecureStorageFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideSecureStorageFactory(contextProvider);
  }

  public static SecureStorage provideSecureStorage(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSecureStorage(context));
  }
}
