/*
 * Exposes AgentViewModel's KeyModule.provide() as a Factory<Boolean>. Both get() and the static
 * provide() return true, and create() always returns the same instance.
 */
package ch.inss.aimobile.ui.screen.agent;

import dagger.internal.Factory;

public final class AgentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AgentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder defers creating the shared factory until first use, and class initialisation
    // makes that happen exactly once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AgentViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AgentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AgentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
