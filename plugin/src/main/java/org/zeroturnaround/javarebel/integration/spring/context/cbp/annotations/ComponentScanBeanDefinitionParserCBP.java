/*
 * Makes a component-scan bean definition parser re-runnable. The body of parse, or of doParse when
 * parse is absent, is copied into a new reparse method. The original method becomes a call that
 * registers the parser and its arguments with AnnotationBeanDefinitionManager and then delegates
 * to reparse. reparse runs between enterScanner and exitScanner, and each Jr-type scanner it
 * builds receives the parser's single ClassPathScanningDirManager, either at the end of
 * createScanner or right after a ClassPathBeanDefinitionScanner constructor call.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ConstructorCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrBeanDefinitionParser;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ComponentScanBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = null;

    cp.importPackage("java.util");
    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");

    // If neither parse nor doParse is declared, the NotFoundException from doParse propagates out
    // of process.
    ctClass.addInterface(cp.get(JrBeanDefinitionParser.class.getName()));
    try {
      m = ctClass.getDeclaredMethod("parse");
    } catch (NotFoundException e) {
      m = ctClass.getDeclaredMethod("doParse");
    }
    
    patchParseMethod(cp, ctClass, m);
  }

  private void patchParseMethod(ClassPool cp, final CtClass ctClass, CtMethod parseMethod) throws NotFoundException, CannotCompileException {
    // The copy is taken before setBody replaces the original. Taken afterwards, reparse would only
    // call itself and recurse endlessly.
    CtMethod reparseMethod = CtNewMethod.copy(parseMethod, "reparse", ctClass, null);
    ctClass.addMethod(reparseMethod);

    parseMethod.setBody(
        "{" +
        "  AnnotationBeanDefinitionManager.registerComponentScanner($0, $1, $2);" +
        "  return reparse($1, $2);" +
      "}");

    // The second argument is the scanner key, and exitScanner runs even if reparse throws.
    reparseMethod.insertBefore("AnnotationBeanDefinitionManager.enterScanner($2);");
    reparseMethod.insertAfter("AnnotationBeanDefinitionManager.exitScanner();", true);

    // Each parser instance gets one manager, created when the instance is built, so repeated
    // reparse calls share the same monitored-class state.
    ctClass.addField(
        new CtField(cp.get(ClassPathScanningDirManager.class.getName()), "jrManager", ctClass),
        "new " + ClassPathScanningDirManager.class.getName() + "();");

    try {
      // Only scanners of the Jr provider type receive the manager; a scanner of any other type is
      // returned unchanged.
      ctClass.getDeclaredMethod("createScanner").insertAfter(
          "if ($_ instanceof JrClassPathScanningCandidateComponentProvider) {" +
          "  ((JrClassPathScanningCandidateComponentProvider)$_).setMonitoredClasses(jrManager);" +
          "}");
    } catch (NotFoundException e) {
      // no createScanner: hook the scanner construction inside reparse instead
      reparseMethod.instrument(
          new ExprEditor() {
            public void edit(ConstructorCall c) throws CannotCompileException {
              if ("org.springframework.context.annotation.ClassPathBeanDefinitionScanner".equals(c.getClassName())) {
                c.replace("$_ = $proceed($$);" +
                  "if ($_ instanceof JrClassPathScanningCandidateComponentProvider) {" +
                  "  ((JrClassPathScanningCandidateComponentProvider)$_).setMonitoredClasses(jrManager);" +
                  "}");
              }
            }
          }
        );
    }
  }

}
