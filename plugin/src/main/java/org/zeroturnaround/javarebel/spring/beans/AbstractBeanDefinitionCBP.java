/*
 * Rewrites AbstractBeanDefinition's bytecode with Javassist so that it implements
 * JrBeanDefinition, adding a scanned flag with a getter and a setter.
 */
package org.zeroturnaround.javarebel.spring.beans;

import org.springframework.beans.JrBeanDefinition;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes AbstractBeanDefinition a JrBeanDefinition.
 */
public class AbstractBeanDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanDefinition.class.getName()));
    // The field is volatile so that a flag set on one thread is seen by another without locking.
    // It starts false, so every definition counts as unscanned until setScanned(true) is called.
    ctClass.addField(CtField.make("private volatile boolean jrScanned;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean isScanned() { return jrScanned; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setScanned(boolean scanned) { jrScanned = scanned; }", ctClass));
  }
}
