/*
 * Wraps run so that each scheduled execution fires the service request integration's
 * before-request event first and its finally event last.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ScheduledMethodRunnableCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.service");
    CtMethod run = ctClass.getDeclaredMethod("run");
    run.insertBefore("ServiceRequestIntegrationFactory.getInstance().fireBeforeRequest();");
    // The true flag makes the finally event fire even when run throws.
    run.insertAfter("ServiceRequestIntegrationFactory.getInstance().fireRequestFinally();", true);
  }

}
