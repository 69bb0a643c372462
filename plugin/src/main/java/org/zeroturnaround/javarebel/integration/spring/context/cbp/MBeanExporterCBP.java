/*
 * Patches Spring's MBeanExporter so that a bean reload re-registers MBeans only for the reloaded
 * bean classes. It changes nothing unless the class declares unregisterNotificationListeners.
 * Constructors register the exporter as a JrBeanEventListener. beansMayHaveChanged sets
 * reloadedBeans, switches the registration behavior through JrMBeanRegistrationSupport, and reruns
 * listener unregistration, bean registration and listener registration. While reloadedBeans is
 * set, registerBeanNameOrInstance returns null for bean instances whose class is not in it.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.context.JrMBeanRegistrationSupport;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Add MBeanExporter re-registration logic.
 */
public class MBeanExporterCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // We have to skip if we can't unregister listeners because we can't rerun beans registration then.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "unregisterNotificationListeners")) {
      LoggerFactory.getLogger("Spring").info("MBean auto export is disabled.");
      return;
    }
    
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("org.springframework.jmx.support");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));
    // Non-null only inside beansMayHaveChanged; null means registerBeanNameOrInstance filters
    // nothing.
    ctClass.addField(CtField.make("private Set reloadedBeans = null;", ctClass));
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Only constructors that call super register, so an instance built through this(...)
      // delegation is added once.
      if (constructor.callsSuper()) {
        constructor.insertAfter("JrBeanReloader.addSpringBeanEventListener(this);");
      }
    }
    
    // Each reload's preInstantiateSingletons calls afterSingletonsInstantiated again, where Spring
    // registers the beans; during a reload they are registered by beansMayHaveChanged instead.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "afterSingletonsInstantiated")) {
      ctClass.getDeclaredMethod("afterSingletonsInstantiated").insertBefore(
          "if (JrBeanReloader.isReloadingBeanDefinitions()) { return; }");
    }

    // The saved behavior is restored and reloadedBeans is cleared in finally, even when
    // registration throws. Failures are logged, not rethrown. The method also returns at once if
    // the class does not implement JrMBeanRegistrationSupport.
    ctClass.addMethod(CtNewMethod.make(
        "public void beansMayHaveChanged(BeanChangeEvent event) {" +
      	"  Set classes = event.classes;" +
        "  if (!(this instanceof " + JrMBeanRegistrationSupport.class.getName() + ")) {" + // check just in case match is wrong
        "    return;" +
        "  }" +
        "  jrLogger.info(\"Re-running MBeanExporter\");" +
      	"  " + JrMBeanRegistrationSupport.class.getName() + " jrSupport = (" + JrMBeanRegistrationSupport.class.getName() + ")this;" +
        "  int behavior = jrSupport.jrGetRegistrationBehavior();" +
        "  StopWatch sw = jrLogger.createStopWatch(\"MBeanExporter.reregisterBeans\");" +
        "  try {" +
      	"    reloadedBeans = classes;" +
        "    jrSupport.jrSetRegistrationBehavior(1); " + // MBeanRegistrationSupport.REGISTRATION_IGNORE_EXISTING
        "    unregisterNotificationListeners(); " +
        "    registerBeans(); " + 
        "    registerNotificationListeners(); " +
        "  } catch (Exception e) {" +
        "    jrLogger.error(\"Failed to register MBeans.\", e);" +
        "  } finally {" +
        "    reloadedBeans = null;" + 
        "    sw.stop();" +
        "    jrSupport.jrSetRegistrationBehavior(behavior); " +
        "  }" +
        "}", ctClass));

    // Name arguments (Strings) always pass. An instance is skipped only when its exact runtime
    // class is absent from reloadedBeans, so a superclass in the set does not match.
    CtMethod registerBeanNameOrInstance = ctClass.getDeclaredMethod("registerBeanNameOrInstance");
    // do not register beans if they were not reloaded
    registerBeanNameOrInstance.insertBefore("if (!($1 instanceof String) && reloadedBeans != null && !reloadedBeans.contains($1.getClass())) {" +
    		"  return null;" +
    		"}");
  }
}
