/*
 * The patch applies only to classes that declare postProcessBeforeDestruction; other classes are
 * left unchanged.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.context.SchedulingUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/*
 * let SchedulingUtil see each bean before postProcessAfterInitialization runs
 */
public class SchedulingAnnotationBeanPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    if (JavassistUtil.hasDeclaredMethod(ctClass, "postProcessBeforeDestruction")) {
      cp.importPackage(SchedulingUtil.class.getName());

      // Each processor instance gets its own SchedulingUtil, built around that processor.
      ctClass.addField(CtField.make(
          "private final SchedulingUtil jrSchedulingUtil = new SchedulingUtil(this);", ctClass));

      ctClass.getDeclaredMethod("postProcessAfterInitialization").insertBefore(
          "jrSchedulingUtil.postProcessAfterInitializationCallback(bean, beanName);");

      // A reload publishes ContextRefreshedEvent again, which must not schedule the registered
      // tasks, those of destroyed beans among them, a second time.
      for (CtMethod m : ctClass.getDeclaredMethods("onApplicationEvent")) {
        // The fully qualified name is needed because org.springframework.beans is not imported
        // here.
        m.insertBefore("if (org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions()) { return; }");
      }
    }
  }
}
