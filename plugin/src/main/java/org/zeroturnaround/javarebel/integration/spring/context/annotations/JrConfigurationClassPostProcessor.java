package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.util.Collection;

/**
 * Added to ConfigurationClassPostProcessor: the named config beans are parsed again on the next run.
 */
public interface JrConfigurationClassPostProcessor {
  void beansChanged(Collection<String> names);
}
