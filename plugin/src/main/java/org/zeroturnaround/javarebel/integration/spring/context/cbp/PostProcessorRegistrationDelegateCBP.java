/*
 * Patches PostProcessorRegistrationDelegate. In the invokeBeanFactoryPostProcessors overload
 * taking a Collection and a ConfigurableListableBeanFactory, each processor that is a
 * JrBeanFactoryPostProcessor is registered with the factory's reloader just before its
 * postProcessBeanFactory call.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Handling JrBeanFactoryPostProcessor.
 */
public class PostProcessorRegistrationDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * These parameter types pick the one overload to patch; getDeclaredMethod throws
   * NotFoundException if no overload matches.
   */
  private static final String[] INVOKE_ARGS = new String[] {
    "java.util.Collection",
    "org.springframework.beans.factory.config.ConfigurableListableBeanFactory"
  };
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the replacement source name JrDefaultListableBeanFactory from this package unqualified.
    cp.importPackage("org.springframework.beans");

    CtMethod invokePostProcessors = ctClass.getDeclaredMethod("invokeBeanFactoryPostProcessors", cp.get(INVOKE_ARGS));
    // Registration happens before each postProcessBeanFactory call and only when both processor
    // and factory are the Jr types and the factory has a reloader; the original call always proceeds.
    invokePostProcessors.instrument(new JavassistUtil.MethodCallReplaceEditor("postProcessBeanFactory", 
      "{" +
        "  if ($0 instanceof JrBeanFactoryPostProcessor " +
        "&& $1 instanceof JrDefaultListableBeanFactory " +
        "&& ((JrDefaultListableBeanFactory) $1).getReloader() != null) {" +
        "    JrDefaultListableBeanFactory jrFactory = (JrDefaultListableBeanFactory) $1;" + 
        "    JrBeanFactoryPostProcessor jrPostProcessor = (JrBeanFactoryPostProcessor) $0;" + 
        "    jrFactory.getReloader().getPostProcessorRegistry().registerPostProcessor(jrPostProcessor);" + 
        "  }" + 
        "  $_ = $proceed($$); " +
      "}"));
  }
}
