/*
 * Registers NavAuthViewModel with Hilt's ViewModel lookup through two nested Dagger modules. One
 * binds the instance into a map keyed by class, and the other adds the same class key to a key
 * set.
 */
package ch.inss.aimobile.navigation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NavAuthViewModel_HiltModules {
  private NavAuthViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Dagger implements this abstract binding. It exposes NavAuthViewModel as a ViewModel in the
     * HiltViewModelMap under a lazily resolved class key.
     */
    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(NavAuthViewModel.class)
    public abstract ViewModel binds(NavAuthViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * For the key set only this entry's class key matters; the value returned is always true.
     */
    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(NavAuthViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
