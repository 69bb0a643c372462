/*
 * Rewrites a property resource configurer so that it implements JrBeanFactoryPostProcessor and so
 * that postProcessBeanFactory tells start-up from reload. The original body is kept as
 * __jrPostProcessBeanFactory. Outside a bean definition reload, the new body simply calls it.
 * During a reload it enters a monitor key named after this instance, merges the property files
 * again when the class is a JrReloadablePropertiesLoader, and then runs the original.
 */
package org.zeroturnaround.javarebel.spring.beans;

import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/**
 * Makes the configurer run again on each reload, first merging its property files again.
 */
public class PropertyResourceConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // With ignore_properties set, the class is left unchanged, so configurers behave exactly as
    // Spring defines them.
    if (SpringPluginConfiguration.IGNORE_PROPERTIES) {
      return;
    }
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(JrBeanFactoryPostProcessor.class.getName()));

    CtMethod method = ctClass.getDeclaredMethod("postProcessBeanFactory");
    // The copy has to be added before setBody replaces the method; otherwise the original body
    // would be lost.
    ctClass.addMethod(CtNewMethod.copy(method, "__jrPostProcessBeanFactory", ctClass, null));
    // During a reload the run happens inside the configurer's own monitor key.
    method.setBody("{" +
        "  if (!JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "    __jrPostProcessBeanFactory($1);" +
        "    return;" +
        "  }" +
        "  String key = \"reload-properties-\" + MiscUtil.identityToString($0);" +
        "  MonitorUtil.enter(key);" +
        "  try {" +
        "    if ($0 instanceof JrReloadablePropertiesLoader) {" +
        "      ((JrReloadablePropertiesLoader) $0).__reload();" +
        "    }" +
        "    __jrPostProcessBeanFactory($1);" +
        "  } finally {" +
        "    MonitorUtil.exit(key);" +
        "  }" +
        "}");
  }
}
