package net.cynefen.ares.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.cynefen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "guiyang";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.13";
}
