/*
 * Adds JrBeanPostProcessor support to Spring's MethodValidationPostProcessor. jrIsEligible reports
 * whether the processor's advisor can apply to a class. A per-thread marker records whether
 * postProcessAfterInitialization found a bean eligible. Only the isEligible call sets the marker
 * and only jrReset clears it, so it must be reset before each bean for jrWasEligible to describe
 * that bean alone.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.JrBeanPostProcessor;

public class MethodValidationPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // isAopPresent returns true when AopInfrastructureBean cannot be found in the pool, and in
    // that case the class is left unpatched.
    if (isAopPresent(cp)) {
      // Without AOP method validation post-processor is a noop
      return;
    }
    // Only patch when postProcessAfterInitialization is declared by the class itself.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "postProcessAfterInitialization")) {
      ctClass.addInterface(cp.get(JrBeanPostProcessor.class.getName()));
      cp.importPackage("org.springframework.aop.support");
      // AopInfrastructureBean instances are never eligible. Otherwise the result is
      // AopUtils.canApply with the processor's advisor for the given class c, which need not be
      // bean.getClass().
      ctClass.addMethod(CtNewMethod.make("public boolean jrIsEligible(Class c, Object bean, String beanName) {" +
      		"  if (bean instanceof org.springframework.aop.framework.AopInfrastructureBean) {" +
      		"    return false;" +
      		"  }" +
          "  return AopUtils.canApply(this.advisor, c);" +
          "}", ctClass));

      // A ThreadLocal keeps the flag separate for each thread that creates beans.
      ctClass.addField(CtField.make("private final ThreadLocal jrMarker = new ThreadLocal();", ctClass));
      ctClass.addMethod(CtNewMethod.make("public void jrReset() {" +
          "  jrMarker.set(null);" +
          "}", ctClass));
      ctClass.addMethod(CtNewMethod.make("public boolean jrWasEligible() {" +
          "  return jrMarker.get() != null;" +
          "}", ctClass));

      // AOP may not be present in classpath, thus using instrument.
      CtMethod postProcessAfterInitialization = ctClass.getDeclaredMethod("postProcessAfterInitialization");
      postProcessAfterInitialization.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isEligible".equals(m.getMethodName())) {
            // Only a true result sets the marker; a false one leaves any earlier value in place.
            m.replace("$_ = $proceed($$);" +
                "if ($_)  jrMarker.set(Boolean.TRUE);");
          }
        }
      });
    }
  }

  private boolean isAopPresent(ClassPool cp) {
    return cp.getOrNull("org.springframework.aop.framework.AopInfrastructureBean") == null;
  }

  /**
   * The patched bytes depend on whether AopInfrastructureBean is found, so that flag is part of
   * the cache key.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // cache depending on AOP presence.
    return CachingPolicy.keyOnFlags(isAopPresent(cp));
  }
}
