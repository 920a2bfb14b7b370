/*
 * Exposes KeyModule's constant true as a Dagger Factory of Boolean. create() returns one shared
 * instance, and get() boxes the result of provide().
 */
package ch.inss.aimobile.ui.screen.translate;

import dagger.internal.Factory;

public final class TranslateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TranslateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TranslateViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder on the first create() call, so INSTANCE is built lazily and
   * only once.
   */
  private static final class InstanceHolder {
    private static final TranslateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TranslateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
