/*
 * Holds a Spring ClassPathBeanDefinitionScanner and its base packages so the same scan can be run
 * again against a bean factory. scan brackets the scanner run with
 * AnnotationBeanDefinitionManager.enterScanner and exitScanner, the exit sitting in finally so it
 * happens even when scanning throws.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ComponentScannerWebApplicationInitializer implements JrComponentScanner {

  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");

  private ClassPathBeanDefinitionScanner scanner;
  private String[] basePackages;
  
  public ComponentScannerWebApplicationInitializer(ClassPathBeanDefinitionScanner scanner, String[] basePackages) {
    this.scanner = scanner;
    this.basePackages = basePackages;
    
    jrLogger.info("Will be scanning packages {} by {}", 
        basePackages, MiscUtil.identityToString(scanner)); 
  }

  /**
   * Returns the very array passed to the constructor as this scanner's spec.
   */
  public Object getSpec() {
    return basePackages;
  }

  public void scan(JrDefaultListableBeanFactory factory) throws Exception {
    AnnotationBeanDefinitionManager.enterScanner(factory);
    
    try {
      scanner.scan(basePackages);
    } finally {
      AnnotationBeanDefinitionManager.exitScanner();
    }
  }

}
