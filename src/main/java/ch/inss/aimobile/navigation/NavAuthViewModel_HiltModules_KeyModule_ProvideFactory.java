/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. get() and the static provide() both return
 * true, and create() hands out one shared instance.
 */
package ch.inss.aimobile.navigation;

import dagger.internal.Factory;

public final class NavAuthViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NavAuthViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder is initialised on first access, so the JVM's class initialisation creates the
    // shared factory lazily and exactly once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NavAuthViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final NavAuthViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NavAuthViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
