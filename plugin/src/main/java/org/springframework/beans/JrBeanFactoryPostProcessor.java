package org.springframework.beans;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;

/**
 * A bean factory post-processor that is run again on every bean definition reload.
 */
public interface JrBeanFactoryPostProcessor extends BeanFactoryPostProcessor {
}
