package net.cynefen.ares.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Custom permission name that push receivers must hold; it is prefixed with the application ID.
   */
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "net.cynefen.permission.MIPUSH_RECEIVE";
  }
}
