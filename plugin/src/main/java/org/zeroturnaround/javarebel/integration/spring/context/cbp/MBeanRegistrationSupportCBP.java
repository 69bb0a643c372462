/*
 * Gives MBeanRegistrationSupport int accessors for its registration setting, so the MBeanExporter
 * patch can switch the setting and restore it.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.spring.context.JrMBeanRegistrationSupport;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Adds public accessors for the MBean registration behavior.
 */
public class MBeanRegistrationSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.jmx.support");
    ctClass.addInterface(cp.get(JrMBeanRegistrationSupport.class.getName()));
    // When the class has a registrationPolicy enum field, the int is the enum ordinal, and setting
    // an out-of-range value such as 5 throws when values() is indexed. Otherwise the int
    // registrationBehavior field is read and written directly.
    if (JavassistUtil.hasDeclaredField(ctClass, "registrationPolicy")) {
      ctClass.addMethod(CtMethod.make("public int jrGetRegistrationBehavior() { return registrationPolicy.ordinal(); }", ctClass));
      ctClass.addMethod(CtMethod.make("public void jrSetRegistrationBehavior(int ordinal) { registrationPolicy = RegistrationPolicy.values()[ordinal]; }", ctClass));
    } else {
      ctClass.addMethod(CtMethod.make("public int jrGetRegistrationBehavior() { return registrationBehavior; }", ctClass));
      ctClass.addMethod(CtMethod.make("public void jrSetRegistrationBehavior(int ordinal) { registrationBehavior = ordinal; }", ctClass));
    }
  }
}
