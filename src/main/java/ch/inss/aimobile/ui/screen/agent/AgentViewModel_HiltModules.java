/*
 * Registers AgentViewModel with Hilt's ViewModel lookup through two nested Dagger modules. One
 * binds the instance into a class-keyed map, and the other records the same class key in a key
 * set.
 */
package ch.inss.aimobile.ui.screen.agent;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AgentViewModel_HiltModules {
  private AgentViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Dagger implements this abstract binding. It places AgentViewModel in the HiltViewModelMap as
     * a ViewModel under a lazily resolved class key.
     */
    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(AgentViewModel.class)
    public abstract ViewModel binds(AgentViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * For the key set only the class key of this entry matters; the value returned is always true.
     */
    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(AgentViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
