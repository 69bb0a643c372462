/*
 * Rewrites DefaultListableBeanFactory with Javassist. It gains per-factory data, an optional
 * reloader and jr-prefixed helper methods, and three lifecycle methods are hooked.
 * preInstantiateSingletons marks the reloader once singletons exist, destroySingletons clears that
 * mark before destroying, and destroySingleton asks the reloader first.
 */
package org.zeroturnaround.javarebel.spring.beans;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes DefaultListableBeanFactory a JrDefaultListableBeanFactory. Only a factory created by an
 * application context gets a reloader.
 */
public class DefaultListableBeanFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings name JrBeanFactoryData, JrBeanReloader and
    // MonitorUtil without package prefixes.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(JrDefaultListableBeanFactory.class.getName()));
    ctClass.addField(CtField.make("private final JrBeanFactoryData jrData = new JrBeanFactoryData();", ctClass));
    ctClass.addField(CtField.make("private JrBeanReloader jrReloader;", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super get the hook. A constructor that delegates through
      // this(...) reaches one of those anyway, so each instance runs the hook once.
      if (c.callsSuper()) {
        // The reloader is created only while the created_through_appcontext monitor key is active.
        // A factory built outside an application context keeps a null reloader, and each hook
        // below then does nothing.
        c.insertAfter("if (MonitorUtil.isActive(\"created_through_appcontext\")) {" +
            "  jrReloader = new JrBeanReloader(this);" +
            "}");
      }
    }
    ctClass.addMethod(CtNewMethod.make("public JrBeanReloader getReloader() { return jrReloader; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public JrBeanFactoryData getBeanFactoryData() { return jrData; }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public java.lang.annotation.Annotation jrFindAnnotationOnBean(String name, Class type) {" +
        "  return findAnnotationOnBean(name, type);" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Object jrGetLifecycleProcessor() {" +
        "  return containsSingleton(\"lifecycleProcessor\") ? getSingleton(\"lifecycleProcessor\") : null;" +
        "}", ctClass));
    // Checking first makes removing an unknown name a no-op, where removeBeanDefinition alone
    // throws NoSuchBeanDefinitionException.
    ctClass.addMethod(CtNewMethod.make("public void jrRemoveBeanDefinition(String name) {" +
        "  if (containsBeanDefinition(name)) removeBeanDefinition(name);" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrRemoveMergedBeanDefinition(String name) {" +
        "  if (name != null) clearMergedBeanDefinition(name);" +
        "}", ctClass));
    ctClass.getDeclaredMethod("preInstantiateSingletons").insertAfter(
        "if (jrReloader != null) jrReloader.setPreInstantiateSingletonsCalled(true);");
    // When the reloader answers false for this bean name, the original body is skipped and the
    // singleton stays registered.
    ctClass.getDeclaredMethod("destroySingleton").insertBefore(
        "if (jrReloader != null && !jrReloader.destroyingSingleton($1)) return;");
    ctClass.getDeclaredMethod("destroySingletons").insertBefore(
        "if (jrReloader != null) jrReloader.setPreInstantiateSingletonsCalled(false);");
  }
}
