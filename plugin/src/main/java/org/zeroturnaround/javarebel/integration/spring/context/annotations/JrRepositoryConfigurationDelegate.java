package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;

/**
 * Registers a repository scan's bean definitions; handed in by the caller that records the scan.
 */
public interface JrRepositoryConfigurationDelegate {
  void registerRepositoriesIn(BeanDefinitionRegistry registry, Object repositoryConfigurationExtension);
}
