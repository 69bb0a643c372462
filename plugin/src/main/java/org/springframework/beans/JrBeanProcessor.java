package org.springframework.beans;

import java.util.Map;
import java.util.Set;

/**
 * Handles one queued changed class; a class put into processLater stays queued.
 */
public interface JrBeanProcessor {
  boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletonsForClass, Set<Class<?>> processLater);
}
