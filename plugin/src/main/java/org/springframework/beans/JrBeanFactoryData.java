package org.springframework.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;

/**
 * What the plug-in keeps per bean factory to reload it.
 */
public class JrBeanFactoryData {
  private final Map<String, Set<String>> configBeanFactories = Collections.synchronizedMap(new HashMap<String, Set<String>>());
  private final Map<String, String> configBeanToFactory = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, Set<String>> configBeanDependencies = Collections.synchronizedMap(new HashMap<String, Set<String>>());
  private final ThreadLocal<String> currentConfigBean = new ThreadLocal<String>();
  private final List<JrComponentScanner> componentScanners = new ArrayList<JrComponentScanner>();
  private final ClassPathScanningDirManager scannedClassManager = new ClassPathScanningDirManager();
  private final Map<String, Object> packagesToMonitoredClasses = Collections.synchronizedMap(new HashMap<String, Object>());
  private final Map<String, String> reuseBeanNames = Collections.synchronizedMap(new HashMap<String, String>());
  private final Map<String, Boolean> processedConfigurationClasses = Collections.synchronizedMap(new HashMap<String, Boolean>());

  /** Config bean name to the names of the beans its @Bean methods define. */
  public Map<String, Set<String>> getConfigBeanFactories() {
    return configBeanFactories;
  }

  /** Bean name to the config bean that defines it. */
  public Map<String, String> getConfigBeanToFactory() {
    return configBeanToFactory;
  }

  /** Bean name to the config beans whose @Bean methods asked for it. */
  public Map<String, Set<String>> getConfigBeanDependencies() {
    return configBeanDependencies;
  }

  /** Makes the name current on this thread and returns the previous one. */
  public String setCurrentConfigBean(String name) {
    String previous = currentConfigBean.get();
    currentConfigBean.set(name);
    return previous;
  }

  public String getCurrentConfigBean() {
    return currentConfigBean.get();
  }

  /** Keeps one scanner per equal spec. */
  public synchronized void addComponentScanner(JrComponentScanner scanner) {
    for (JrComponentScanner existing : componentScanners) {
      if (existing.getSpec().equals(scanner.getSpec())) {
        return;
      }
    }
    componentScanners.add(scanner);
  }

  public synchronized List<JrComponentScanner> getComponentScanners() {
    return new ArrayList<JrComponentScanner>(componentScanners);
  }

  public ClassPathScanningDirManager getScannedClassManager() {
    return scannedClassManager;
  }

  public Map<String, Object> getPackagesToMonitoredClassesMap() {
    return packagesToMonitoredClasses;
  }

  /** The first name given to a bean class is kept for it. */
  public String getReuseBeanName(String beanClass, String generatedName) {
    synchronized (reuseBeanNames) {
      String name = reuseBeanNames.get(beanClass);
      if (name == null) {
        reuseBeanNames.put(beanClass, name = generatedName);
      }
      return name;
    }
  }

  /** Configuration class name to whether it was only ever reached by import. */
  public Map<String, Boolean> getProcessedConfigurationClasses() {
    return processedConfigurationClasses;
  }
}
