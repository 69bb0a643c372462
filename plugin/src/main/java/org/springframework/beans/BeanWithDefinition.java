/*
 * Pairs a singleton instance with its bean definition, so reload steps can pass both through one
 * map entry.
 */
package org.springframework.beans;

import org.springframework.beans.factory.config.BeanDefinition;

/**
 * A singleton with its bean definition.
 */
public class BeanWithDefinition {
  public final Object bean;
  public final BeanDefinition definition;

  public BeanWithDefinition(Object bean, BeanDefinition definition) {
    this.bean = bean;
    this.definition = definition;
  }
}
