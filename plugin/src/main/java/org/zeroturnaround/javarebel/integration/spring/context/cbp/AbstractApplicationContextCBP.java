/*
 * Rewrites Spring's application context class so that refresh and close cooperate with the bean
 * reloader. A call to ConfigurationReloaderInitializer.initConfigurationReloader is appended to
 * the static initializer. The existing refresh body is moved to __refresh. The new refresh finds
 * the reloader of the current bean factory, runs __refresh with that reloader flagged as
 * Spring-initializing, and afterwards clears the flag on a reloader that appeared during the
 * refresh. close runs with reloading of bean definitions disabled.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.spring.context.ConfigurationReloaderInitializer;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractApplicationContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // initialize the configuration reloader from the static initializer
    CBPs.process(cp, ctClass)
      .insertAfterClinit(ConfigurationReloaderInitializer.class.getName() + ".initConfigurationReloader();");

    // These imports let the injected source below name types such as BeanFactory and
    // JrBeanReloader without package prefixes, so they must be in place before any of that source
    // is compiled.
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.BeanFactory");
    cp.importPackage("org.zeroturnaround.javarebel");


    CtMethod refresh = ctClass.getDeclaredMethod("refresh");

    // copy refresh() to __refresh(), then replace refresh() body with a delegating one

    ctClass.addMethod(CtNewMethod.copy(refresh, "__refresh", ctClass, null));

    // The flag is set before __refresh and reset in finally, so a refresh that throws never leaves
    // the reloader marked as initializing.
    ctClass.addMethod(CtNewMethod.make(
      "private void jrLockAndRefresh(JrBeanReloader jrReloader) {" +
      "    try {" +
      "      jrReloader.setSpringInitializing(true);" +
        "      __refresh();" +
        "    } finally {" +
        "      jrReloader.setSpringInitializing(false);" +
        "    }" +
        "}", ctClass
    ));

    // An IllegalStateException from getBeanFactory before the refresh is swallowed, and plain
    // __refresh runs. lastReloader remembers the reloader that was flagged: on a first refresh it
    // stays null, the new factory's reloader differs from it, and that reloader's flag is cleared
    // here. Any exception is logged under "Spring" and rethrown.
    refresh.setBody(
      "{ " +
        " try { " +

        "   JrBeanReloader jrReloader = null;" +
        "   JrBeanReloader lastReloader = null;" +

        "   try {" +
        "     BeanFactory jrFactory = getBeanFactory();" +
        "     if (jrFactory != null && jrFactory instanceof JrDefaultListableBeanFactory) {" +
        "       JrDefaultListableBeanFactory __factory = (JrDefaultListableBeanFactory) jrFactory;" +
        "       jrReloader = __factory.getReloader();" +
        "     }" +
        "   } catch(IllegalStateException e) {  " +
        "   }" +

        "   if (jrReloader != null) {" +
        "           jrLockAndRefresh(jrReloader);" +
          "           lastReloader = jrReloader;" +
        "   } else {" +
        "      __refresh();" +
        "   }" +

          // if context has been refreshed but reloading has not been inited, let's init reloading even for existing beans
        "   BeanFactory __factory = getBeanFactory();" +
        "   if (__factory != null && __factory instanceof JrDefaultListableBeanFactory) {" +
        "     jrReloader = ((JrDefaultListableBeanFactory) __factory).getReloader();" +
        "     if (jrReloader != lastReloader) {" +
        "         jrReloader.setSpringInitializing(false);" +
        "     }" +
        "   }" +

        "" +
        "} catch (Exception ex) {" +

        "  LoggerFactory.getLogger(\"Spring\").error(\"Context initialization failed with Exception\", ex);" +

        "  throw ex;" +
        "}" +
        "}");

    CtMethod close = ctClass.getDeclaredMethod("close");

    close.insertBefore("JrBeanReloader.disableReloadingBeanDefinitions();");

    // Passing true makes the re-enable run also when close throws, so reloading is not left
    // disabled.
    close.insertAfter("JrBeanReloader.enableReloadingBeanDefinitions();", true);
  }

}
