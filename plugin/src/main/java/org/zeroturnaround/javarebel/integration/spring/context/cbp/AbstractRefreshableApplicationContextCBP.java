/*
 * Moves the body of refreshBeanFactory into a copy named __refreshBeanFactory and makes the method
 * call that copy between MonitorUtil.enter and MonitorUtil.exit with the marker
 * created_through_appcontext. When the runtime class is exactly the Gemini Blueprint OSGi XML
 * context, the reloader of the resulting bean factory then has its Spring-initializing flag
 * cleared.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractRefreshableApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    classPool.importPackage("org.zeroturnaround.javarebel.integration.util.MonitorUtil");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.springframework.beans");
    classPool.importPackage("org.springframework.beans.factory.BeanFactory");

    CtMethod method = ctClass.getDeclaredMethod("refreshBeanFactory");
    // The copy's name is derived from the method's own name and reused in the new body string, so
    // the call target always matches the added method.
    CtMethod copy = CtNewMethod.copy(method, "__" + method.getName(), ctClass, null);

    // wraps the original refreshBeanFactory() in MonitorUtil enter/exit
    ctClass.addMethod(copy);
    // exit sits in finally so it pairs with enter even when the copied refresh throws; the class
    // check compares exact names, so subclasses are not matched.
    method.setBody(
      "{" +
        "  try {" +
        "    MonitorUtil.enter(\"created_through_appcontext\");" +
        "    return " + copy.getName() + "();" +
        "  } finally {" +
        "    MonitorUtil.exit(\"" + "created_through_appcontext" + "\");" +

        "    if (this.getClass().getName().equals(\"org.eclipse.gemini.blueprint.context.support.OsgiBundleXmlApplicationContext\")) {" +
        "      BeanFactory __factory = getBeanFactory();" +
        "      if (__factory != null && __factory instanceof JrDefaultListableBeanFactory) {" +
        "        JrBeanReloader jrReloader = ((JrDefaultListableBeanFactory) __factory).getReloader();" +
        "        if (jrReloader != null) {" +
        "          jrReloader.setSpringInitializing(false);" +
        "        }" +
        "      }" +
        "    }" +
        "  }" +
        "}");
  }

}
