/*
 * Hands each property file listed in a placeholder configurer's locations field to the bean
 * factory's reloader for watching, and logs for each file whether it is monitored. Nothing is
 * watched unless the factory is a JrDefaultListableBeanFactory that has a reloader and the field
 * holds a Resource array.
 */
package org.springframework.beans;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class PropertyResourceConfigurerHelper {

  /**
   * Records the configurer's property files with the factory's reloader, so that a changed file
   * counts as a change.
   */
  public static void registerPropertiesResources(Object configurer, ConfigurableListableBeanFactory beanFactory) {
    if (!(beanFactory instanceof JrDefaultListableBeanFactory)) {
      return;
    }
    JrBeanReloader reloader = ((JrDefaultListableBeanFactory) beanFactory).getReloader();
    // The field is read by reflection. A null or non-array value, such as when no locations were
    // set, fails the instanceof check and returns without watching anything.
    Object locations = ReflectionUtil.getFieldValue(configurer, "locations");
    if (reloader == null || !(locations instanceof Resource[])) {
      return;
    }
    for (Resource location : (Resource[]) locations) {
      if (reloader.watchPropertiesFile(location)) {
        LoggerFactory.getLogger("Spring").info("Monitoring properties file {}", location);
      } else {
        LoggerFactory.getLogger("Spring").debug("Not a file, not monitored: " + location);
      }
    }
  }
}
