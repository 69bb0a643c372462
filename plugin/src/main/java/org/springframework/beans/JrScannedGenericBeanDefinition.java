package org.springframework.beans;

/**
 * Marks ScannedGenericBeanDefinition as patched.
 */
public interface JrScannedGenericBeanDefinition {
}
