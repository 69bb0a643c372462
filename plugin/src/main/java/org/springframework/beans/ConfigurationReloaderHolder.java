package org.springframework.beans;

/**
 * Holds the context reloader chosen for the Spring version in use.
 */
public class ConfigurationReloaderHolder {
  private static volatile JrContextReloader instance;

  public static void setInstance(JrContextReloader reloader) {
    instance = reloader;
  }

  public static JrContextReloader getInstance() {
    return instance;
  }
}
