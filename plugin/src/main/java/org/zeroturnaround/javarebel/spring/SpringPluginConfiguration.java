/*
 * Reads each rebel.spring_plugin.* switch once, when the class is initialized, into a static
 * boolean that the bytecode processors consult.
 */
package org.zeroturnaround.javarebel.spring;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * The plug-in's switches, from the host's configuration (rebel.spring_plugin.* settings).
 */
public class SpringPluginConfiguration {
  public static final boolean RELOAD_JAVACONFIG = flag("reload_javaconfig", true);
  public static final boolean RESCAN_COMPONENTS = flag("rescan_components", true);
  public static final boolean RESCAN_ONLY_CHANGED_PACKAGES = flag("rescan_only_changed_packages", true);
  public static final boolean EXPORT_DISCOVERED_MBEANS = flag("export_discovered_mbeans", true);
  public static final boolean IGNORE_PROPERTIES = flag("ignore_properties", false);
  public static final boolean DISABLE_PERSISTENT_BEAN_NAMES = flag("disable_persistent_bean_names", false);

  private static boolean flag(String name, boolean defaultValue) {
    // A key absent from the system properties keeps its default. Only a key that is set is looked
    // up through ConfigurationFactory, so leaving rebel.spring_plugin.ignore_properties unset
    // gives false without consulting the host configuration.
    String key = "rebel.spring_plugin." + name;
    return System.getProperty(key) == null ? defaultValue : ConfigurationFactory.getInstance().getBoolean(key);
  }
}
