/*
 * Rewrites the processed class so each instance listens for class reload events and empties a
 * metadata cache on every one. The no-argument constructor registers the instance with
 * ReloaderFactory through a WeakReference, so the registration alone does not keep the instance
 * reachable. The added onClassEvent ignores both of its arguments and calls clear() on the first
 * cache field the class declares.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InjectionMetadataCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor init = ctClass.getDeclaredConstructor(new CtClass[]{});
    init.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");

    CtMethod priorityMethod = CtNewMethod.make("public int priority() {" +
            "   return PRIORITY_CORE + 9900; }", ctClass);
    ctClass.addMethod(priorityMethod);

    String[] cacheFields = new String[]{"injectionMetadataCache", "annotationMetadataCache", "classMetadata"};
    // This lookup runs after the interface and constructor edits, so a class that declares none of
    // the three fields aborts processing with those edits already applied to ctClass.
    String cacheField = findExistingField(ctClass, cacheFields);

    CtMethod onClassEventMethod = CtNewMethod.make(
            " public void onClassEvent(int eventType, Class beanClass) {" +
                    cacheField + ".clear(); }", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }

  /**
   * Tries the names in array order and returns the first declared one. If none matches, it
   * rethrows the last NotFoundException; an empty array would throw null, which raises a
   * NullPointerException.
   */
  private String findExistingField(CtClass ctClass, String[] cacheFields) throws NotFoundException {
    NotFoundException exception = null;
    for (int i = 0; i < cacheFields.length; i++) {
      try {
        return ctClass.getDeclaredField(cacheFields[i]).getName();
      } catch (NotFoundException e) {
        exception = e;
      }
    }
    throw exception;
  }
}
