/*
 * Checks that a plain PropertySourcesPlaceholderConfigurer implements neither
 * JrReloadablePropertiesLoader nor JrBeanFactoryPostProcessor, the opposite of what
 * SpringContextPluginTest asserts.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.JrReloadablePropertiesLoader;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/** Runs in its own JVM with rebel.spring_plugin.ignore_properties=true. */
public class IgnorePropertiesTest {

  @Test
  public void patchesNoPlaceholderConfigurer() {
    Object configurer = new PropertySourcesPlaceholderConfigurer();
    assertFalse(configurer instanceof JrReloadablePropertiesLoader);
    assertFalse(configurer instanceof JrBeanFactoryPostProcessor);
  }
}
