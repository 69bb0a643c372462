package org.springframework.beans;

/**
 * Added to AbstractBeanDefinition: whether a rescan already accepted this definition.
 */
public interface JrBeanDefinition {
  boolean isScanned();

  void setScanned(boolean scanned);
}
