package org.zeroturnaround.javarebel.spring;

/**
 * Added to bean post-processors that decide per bean whether they apply.
 */
public interface JrBeanPostProcessor {
  boolean jrIsEligible(Class<?> beanClass, Object bean, String beanName);

  void jrReset();

  boolean jrWasEligible();
}
