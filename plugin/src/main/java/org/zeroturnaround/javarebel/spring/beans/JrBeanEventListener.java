package org.zeroturnaround.javarebel.spring.beans;

/**
 * Told after each reload that re-created beans.
 */
public interface JrBeanEventListener {
  void beansMayHaveChanged(BeanChangeEvent event);
}
