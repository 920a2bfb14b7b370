/*
 * Builds ImageDiskCache objects for Dagger. get() resolves a Context from the stored provider and
 * passes it to the static newInstance, which calls the constructor directly.
 */
package ch.inss.aimobile.data.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageDiskCache_Factory implements Factory<ImageDiskCache> {
  private final Provider<Context> contextProvider;

  public ImageDiskCache_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageDiskCache get() {
    // Each call constructs a fresh ImageDiskCache, because this factory keeps no instance of its
    // own.
    return newInstance(contextProvider.get());
  }

  public static ImageDiskCache_Factory create(Provider<Context> contextProvider) {
    return new ImageDiskCache_Factory(contextProvider);
  }

  public static ImageDiskCache newInstance(Context context) {
    return new ImageDiskCache(context);
  }
}
