package org.springframework.beans;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ParserContext;

public class JrDefaultListableBeanFactoryUtil {

  /**
   * The parser context's registry if it is a Jr factory, else a generic context's factory, else null.
   */
  public static JrDefaultListableBeanFactory getBeanFactory(ParserContext parserContext) {
    return getBeanFactory(parserContext == null ? null : parserContext.getRegistry());
  }

  /**
   * The registry if it is a Jr factory, else a generic context's factory, else null.
   */
  public static JrDefaultListableBeanFactory getBeanFactory(BeanDefinitionRegistry registry) {
    if (registry instanceof JrDefaultListableBeanFactory) {
      return (JrDefaultListableBeanFactory) registry;
    }
    if (registry instanceof JrGenericApplicationContext) {
      Object factory = ((JrGenericApplicationContext) registry).getDefaultListableBeanFactory();
      if (factory instanceof JrDefaultListableBeanFactory) {
        return (JrDefaultListableBeanFactory) factory;
      }
    }
    return null;
  }
}
