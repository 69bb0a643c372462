/*
 * Patches a component-scan annotation parser so that each parse call registers its scan with
 * AnnotationBeanDefinitionManager inside an enterScanner/exitScanner pair keyed by the registry
 * field.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ComponentScanAnnotationParserCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.HashMap");
    cp.importPackage("java.util.Map");

    CtMethod m = ctClass.getDeclaredMethod("parse");
    // When parse takes two parameters, the second is passed to registerComponentScan; otherwise
    // null is passed in its place.
    if(m.getParameterTypes().length==2){
      m.insertBefore("AnnotationBeanDefinitionManager.registerComponentScan($0, $1, $2, registry);");      
    } else {
      m.insertBefore("AnnotationBeanDefinitionManager.registerComponentScan($0, $1, null, registry);");
    }
    // inserted before the registration, so it runs first
    m.insertBefore("AnnotationBeanDefinitionManager.enterScanner(registry);");
    // The true flag makes exitScanner run even when parse throws, so every enterScanner call is
    // matched by an exit.
    m.insertAfter("AnnotationBeanDefinitionManager.exitScanner();",true);
  }
}
