/*
 * Marks Spring's GenericApplicationContext with the JrGenericApplicationContext interface and
 * wraps its no-argument constructor in MonitorUtil.enter and exit calls under a single key, so
 * code run by that constructor runs between the two calls.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.springframework.beans.JrGenericApplicationContext;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GenericApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(classPool.get(JrGenericApplicationContext.class.getName()));
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtConstructor c = ctClass.getDeclaredConstructor(new CtClass[0]); 
    // With the true flag, exit also runs when the constructor throws, keeping enter and exit
    // paired.
    c.insertAfter("MonitorUtil.exit(\"created_through_appcontext\");", true);
    c.insertBefore("MonitorUtil.enter(\"created_through_appcontext\");");
  }
}
