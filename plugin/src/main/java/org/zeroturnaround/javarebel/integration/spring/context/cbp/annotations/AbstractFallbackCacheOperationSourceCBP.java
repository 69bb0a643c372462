/*
 * Makes the cache-operation source listen for class reload events and empty its cache on each one.
 * The no-arg constructor registers each new instance with the reloader through a WeakReference.
 * The added onClassEvent ignores its arguments and clears whichever cache field the class
 * declares, and priority reports 0.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AbstractFallbackCacheOperationSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.lang.ref");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Requires a no-argument constructor, since getDeclaredConstructor throws NotFoundException
    // otherwise; the weak reference means registration alone does not keep the instance reachable.
    ctClass.getDeclaredConstructor(new CtClass[0]).insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));");
    ctClass.addMethod(CtMethod.make("public int priority() {" + "   return 0; }", ctClass));
    // attributeCache is used when declared and operationCache otherwise; if neither exists the
    // generated method fails to compile.
    String cacheField = JavassistUtil.hasDeclaredField(ctClass, "attributeCache") ? "attributeCache" : "operationCache";
    ctClass.addMethod(CtMethod.make("public void onClassEvent(int eventType, Class beanClass) {  " + cacheField
        + ".clear();}", ctClass));

  }

}
