/*
 * Instruments the intercept method of Spring's configuration-class bean method interceptor so
 * ConfigurationReloaderSpring3 learns which beans each bean method pulls in. Calls named
 * invokeSuper, getBean, obtainBeanInstanceFromFactory and resolveBeanReference inside intercept
 * are each prefixed with registerConfigBeanDependency for the bean name at hand. invokeSuper is
 * also bracketed by setting the current configuration bean.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 *   Tracks what beans get instantiated as part of configuration bean method creation
 */
public class BeanMethodInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");

    CtMethod intercept = ctClass.getDeclaredMethod("intercept");

    // When intercept's parameter types cannot be resolved in this pool, the class is left
    // unchanged.
    try {
      intercept.getParameterTypes();
    } catch (NotFoundException e) {
      return;
    }

    intercept.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();

        /**
         * while processing @Configuration we should register all beans that are processed, so that we can remove/restore them accordingly!
         */
        if ("invokeSuper".equals(methodName)) {
          // The previous current bean is returned and restored in finally, so nested bean method
          // calls unwind like a stack: A calling B sets B, then restores A.
          m.replace(
            "ConfigurationReloaderSpring3.registerConfigBeanDependency(beanFactory, beanName);" +
            "String parentName = ConfigurationReloaderSpring3.setCurrentConfigBean(beanFactory, beanName);" +
            "try {" +
            "  $_ = $proceed($$);" +
            "} finally {" +
            "  ConfigurationReloaderSpring3.setCurrentConfigBean(beanFactory, parentName);" +
            "}");

        } else if ("getBean".equals(methodName)) {
          m.replace("ConfigurationReloaderSpring3.registerConfigBeanDependency(beanFactory, $1);$_ = $proceed($$);");

        } else if ("obtainBeanInstanceFromFactory".equals(methodName) ||
                   "resolveBeanReference".equals(methodName)) {
          // For these calls the bean name is the fourth argument, unlike getBean where it is the
          // first.
          m.replace("ConfigurationReloaderSpring3.registerConfigBeanDependency(beanFactory, $4);$_ = $proceed($$);");
        }
      }
    });
  }

}
