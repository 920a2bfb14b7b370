/*
 * Registers ImageViewModel with Hilt's view-model maps through two Dagger modules keyed by the
 * same lazy class key. KeyModule contributes a true entry to the key set, and BindsModule maps
 * that key to the injected ImageViewModel, widened to ViewModel.
 */
package ch.inss.aimobile.ui.screen.image;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ImageViewModel_HiltModules {
  /**
   * Private constructor; the class exists only to hold the nested modules.
   */
  private ImageViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(ImageViewModel.class)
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
    @LazyClassKey(ImageViewModel.class)
    public abstract ViewModel binds(ImageViewModel vm);
  }
}
