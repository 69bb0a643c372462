/*
 * Stores what a repository scan was first registered with: the delegate, the extension, the target
 * registry and an extra registrar. On scan it calls the delegate again to register the
 * repositories into that same stored registry. The factory argument plays no part in where they
 * go.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.util.Arrays;

import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * Replays a recorded repository scan into the registry it was first registered in.
 */
public class RepositoryComponentScanner implements JrComponentScanner {

  private final JrRepositoryConfigurationDelegate delegate;
  private final Object extension;
  private final BeanDefinitionRegistry registry;
  private final Object additionalBeanDefinitionRegistrar;

  public RepositoryComponentScanner(JrRepositoryConfigurationDelegate delegate, Object extension,
      BeanDefinitionRegistry registry, Object additionalBeanDefinitionRegistrar) {
    this.delegate = delegate;
    this.extension = extension;
    this.registry = registry;
    this.additionalBeanDefinitionRegistrar = additionalBeanDefinitionRegistrar;
  }

  public Object getSpec() {
    // The spec is a list of the delegate, extension and registrar, so two specs are equal by List
    // equality when those three elements are equal. The registry is not part of it.
    return Arrays.asList(delegate, extension, additionalBeanDefinitionRegistrar);
  }

  public void scan(JrDefaultListableBeanFactory factory) {
    delegate.registerRepositoriesIn(registry, extension);
  }
}
