/*
 * Keyed by bean name, keeps the instances seen after initialization; during a definition reload it
 * hands each earlier instance to the processor's destruction callback and clears them before
 * adding the new one.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * This utility class holds references to the scheduled beans by bean name.
 * When bean definitions are being reloaded, the old schedulings of a bean are destroyed.
 */
public class SchedulingUtil {
  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");

  private final Map<String, Collection<Object>> beansByName = Collections
      .synchronizedMap(new HashMap<String, Collection<Object>>());

  private final DestructionAwareBeanPostProcessor processor;

  public SchedulingUtil(DestructionAwareBeanPostProcessor processor) {
    this.processor = processor;
  }

  public void postProcessAfterInitializationCallback(Object bean, String beanName) {
    Collection<Object> beans = beansByName.get(beanName);
    if (beans == null) {
      // Set view over a WeakIdentityHashMap, wrapped for synchronized access, so membership
      // follows instance identity rather than equals.
      beans = Collections.synchronizedCollection(Collections.newSetFromMap(new WeakIdentityHashMap()));
      beansByName.put(beanName, beans);
    }
    // Outside a reload, instances only accumulate. During one, each earlier instance under this
    // name is destroyed first, so two old instances yield two destruction calls and the set then
    // holds only the new bean.
    if (JrBeanReloader.isReloadingBeanDefinitions()) {
      jrLogger.info("Cleaning up " + beans.size() + " old Schedulings for {}", beanName);
      for (Object oldBean : beans) {
        processor.postProcessBeforeDestruction(oldBean, beanName);
      }
      beans.clear();
    }
    beans.add(bean);
  }
}
