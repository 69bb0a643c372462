/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** The host's settings, read from rebel.* system properties. */
public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  /** Milliseconds between change checks, from rebel.check_interval (default 1000). */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000).intValue();
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }
}
