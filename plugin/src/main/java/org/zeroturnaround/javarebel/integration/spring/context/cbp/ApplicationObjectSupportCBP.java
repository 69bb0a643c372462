/*
 * Makes the applicationContext field of Spring's ApplicationObjectSupport volatile and injects
 * code at the start of setApplicationContext that nulls the stored context while bean definitions
 * are being reloaded.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ApplicationObjectSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.springframework.beans");

    // getDeclaredField throws NotFoundException if the field is absent, which aborts the whole
    // processing.
    CtField context = ctClass.getDeclaredField("applicationContext");

    // make volatile (0x40)
    context.setModifiers(context.getModifiers() | 0x40);

    // clear the stored context while bean definitions are being reloaded
    ctClass.getDeclaredMethod("setApplicationContext")
      .insertBefore(
        "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "  this.applicationContext = null;" +
        "}");

  }

}
