/*
 * Makes the processed class's parse method return null at once while JrBeanReloader reports that
 * bean definitions are being reloaded, so the original parsing is skipped.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SchedulingAnnotationDrivenBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.beans");
    // The name-only lookup picks one declared parse method and throws NotFoundException if the
    // class declares none.
    ctClass.getDeclaredMethod("parse").insertBefore("if (JrBeanReloader.isReloadingBeanDefinitions()) { " +
            " return null;}");
  }
}
