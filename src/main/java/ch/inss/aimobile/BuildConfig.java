package ch.inss.aimobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "ch.inss.aimobile";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 32;

  public static final String VERSION_NAME = "1.0.0";
}
