package org.springframework.beans;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Added to GenericApplicationContext, which already has the method.
 */
public interface JrGenericApplicationContext {
  DefaultListableBeanFactory getDefaultListableBeanFactory();
}
