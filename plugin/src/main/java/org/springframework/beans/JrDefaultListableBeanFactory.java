package org.springframework.beans;

import java.lang.annotation.Annotation;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * Added to DefaultListableBeanFactory by DefaultListableBeanFactoryCBP.
 */
public interface JrDefaultListableBeanFactory extends ConfigurableListableBeanFactory, BeanDefinitionRegistry {
  /** The factory's reloader, or null when it was not created by an application context. */
  JrBeanReloader getReloader();

  JrBeanFactoryData getBeanFactoryData();

  <A extends Annotation> A jrFindAnnotationOnBean(String beanName, Class<A> annotationType);

  /** The lifecycleProcessor singleton, or null. */
  Object jrGetLifecycleProcessor();

  void jrRemoveBeanDefinition(String beanName);

  void jrRemoveMergedBeanDefinition(String beanName);
}
