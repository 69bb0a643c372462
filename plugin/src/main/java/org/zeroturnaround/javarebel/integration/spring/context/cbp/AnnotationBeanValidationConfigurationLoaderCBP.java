/*
 * Makes Spring's bean validation configuration loader drop cached configuration for reloaded
 * classes. The class is made a ClassEventListener, its boolean constructor registers each new
 * instance with the reloader through a WeakReference, and onClassEvent removes the event's class
 * from configurationByClass.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AnnotationBeanValidationConfigurationLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.lang.ref");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // register itself as a class event listener
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[]{ CtClass.booleanType });

    // insertAfter places the registration at the end of the constructor, after field
    // initialization, and the WeakReference means the registration alone does not keep the
    // instance reachable.
    init.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");

    // add interface implementation, just clear cache

    CtMethod priorityMethod = CtNewMethod.make (
      " public int priority() {" +
      "    return PRIORITY_CORE + 9800;" +
      "  } ", ctClass);

    ctClass.addMethod(priorityMethod);

    CtMethod onClassEventMethod = CtNewMethod.make(
      " public void onClassEvent(int eventType, Class beanClass) {" +
      "   configurationByClass.remove(beanClass); }", ctClass);

    ctClass.addMethod(onClassEventMethod);

  }
}
