package org.springframework.beans;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.RootBeanDefinition;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * The steps of a reload that depend on the Spring version.
 */
public abstract class JrContextReloader {

  /** Whether a reload may destroy this singleton. */
  protected boolean shouldDestroySingleton(Object bean) {
    return true;
  }

  public void prepareRunPostProcessor(JrBeanReloader reloader, Map<String, BeanWithDefinition> allSingletons,
      Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass, JrDefaultListableBeanFactory bf) {
  }

  public void runPostProcessor(JrBeanReloader reloader, Map<String, BeanWithDefinition> allSingletons, JrDefaultListableBeanFactory bf) {
  }

  public void lifecycleStart(JrDefaultListableBeanFactory bf) {
  }

  public void beansChanged(JrDefaultListableBeanFactory bf, Collection<String> names) {
  }

  public void checkForRemovedBeanConfiguration(JrDefaultListableBeanFactory bf, String beanName, RootBeanDefinition bd) {
  }

  /**
   * Destroys the singleton after its dependents, once per name and cycle detector. Returns false
   * for a name already seen or a bean that shouldDestroySingleton keeps.
   */
  @SuppressWarnings("unchecked")
  protected boolean destroyBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
    if (!cycleDetector.enter(name)) {
      return false;
    }
    if (bf.containsSingleton(name) && !shouldDestroySingleton(bf.getSingleton(name))) {
      return false;
    }
    destroyDependentBeansRecursively(bf, name, cycleDetector);
    // Spring would destroy the dependents left, which are the kept ones: unlink them first.
    Map<?, Set<String>> dependentBeanMap = (Map<?, Set<String>>) ReflectionUtil.getFieldValue(bf, "dependentBeanMap");
    if (dependentBeanMap != null) {
      synchronized (dependentBeanMap) {
        dependentBeanMap.remove(name);
      }
    }
    JrBeanReloader.jrDestroySingleton(bf, name);
    return true;
  }

  protected void destroyDependentBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
    for (String dependent : bf.getDependentBeans(name)) {
      destroyBeansRecursively(bf, dependent, cycleDetector);
    }
  }

  /** Remembers the bean names one destroy walk has reached. */
  public static class CycleDetector {
    private final Set<String> seen = new HashSet<String>();

    public boolean enter(String name) {
      return seen.add(name);
    }
  }
}
