/*
 * Registers FilesViewModel with Hilt's view-model maps through two Dagger modules that share the
 * same lazy class key. KeyModule puts a true entry into the key-set map, marking the class as
 * available. BindsModule maps that same key to the injected FilesViewModel, widened to ViewModel.
 */
package ch.inss.aimobile.ui.screen.files;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FilesViewModel_HiltModules {
  /**
   * Private constructor blocks instances; the outer class only groups the two nested modules.
   */
  private FilesViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(FilesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(FilesViewModel.class)
    public abstract ViewModel binds(FilesViewModel vm);
  }
}
