/*
 * Supplies the application CoroutineScope from AppModule. Every get() calls the module again, and
 * checkNotNullFromProvides throws at once if the module returns null instead of letting null be
 * injected.
 */
package ch.inss.aimobile.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class AppModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideApplicationScope();
  }

  public static AppModule_ProvideApplicationScopeFactory create() {
    return new AppModule_ProvideApplicationScopeFactory();
  }

  public static CoroutineScope provideApplicationScope() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideApplicationScope());
  }
}
