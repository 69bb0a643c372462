/*
 * Patches a Spring placeholder configurer at load time so that changes to its property files can
 * be reloaded. The patch only applies when PropertySourcesPropertyResolver is visible in the class
 * pool and properties are not ignored. In that case it appends code to postProcessBeanFactory that
 * registers the configurer's property resources with PropertyResourceConfigurerHelper, unless
 * MonitorUtil reports an active monitor keyed on the instance's identity. It also adds a cached
 * props field, a merge helper, __reload and an overriding mergeProperties. The order matters:
 * __reload only takes effect after mergeProperties has stored a result in props.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.springframework.beans.JrReloadablePropertiesLoader;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

/*
 * reload hotly the changes made to properties
 */
public class PropertySourcesPlaceholderConfigurerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public static final Logger log = LoggerFactory.getLogger("Spring");

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source strings compile with short names such as MonitorUtil,
    // MiscUtil, Properties and PropertyResourceConfigurerHelper.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util");
    cp.importPackage("java.io.IOException");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.springframework.beans");

    // getOrNull yields null when the resolver class cannot be found through this pool, and the
    // class is then left unpatched.
    CtClass klass = cp.getOrNull("org.springframework.core.env.PropertySourcesPropertyResolver");
    if (klass != null && !SpringPluginConfiguration.IGNORE_PROPERTIES) {
      // insertAfter runs only on a normal return; $0 is the configurer and $1 the bean factory
      // passed in.
      ctClass.getDeclaredMethod("postProcessBeanFactory").insertAfter(
          "if (!MonitorUtil.isActive(\"reload-properties-\" + MiscUtil.identityToString($0))) {"
          + "  PropertyResourceConfigurerHelper.registerPropertiesResources($0, $1);"
          + "}");
      makeReloadable(cp, ctClass);
    } else {
      log.debug("PropertiesLoaderSupport patching skipped.");
    }
  }

  private void makeReloadable(ClassPool cp, CtClass ctClass) {
    try {
      // The field is volatile so a value written by mergeProperties on one thread is seen by
      // __reload on any other.
      ctClass.addField(CtField.make("private volatile Properties props;", ctClass));
      ctClass.addInterface(cp.get(JrReloadablePropertiesLoader.class.getName()));
      // Keys present in both objects take the new value, and keys missing from other stay as they
      // were. For example, orig {a=1,b=2} merged with other {a=3} gives {a=3,b=2}.
      CtMethod methodMerge = CtNewMethod.make("public void merge (Properties orig, Properties other) {" +
          "  orig.putAll(other);" +
          "}",
          ctClass);
      ctClass.addMethod(methodMerge);
      
      // The cached Properties object is updated in place, so code already holding it sees the
      // reloaded values.
      CtMethod methodReload = CtNewMethod.make("public void __reload() {" +
          "  if (props != null) {" +
          "    merge(props, super.mergeProperties());" +
          "  }" +
          "}", ctClass);
      ctClass.addMethod(methodReload);

      // Only the exact PropertySourcesPlaceholderConfigurer class caches its result. For
      // subclasses props stays null, so __reload does nothing.
      CtMethod method = CtNewMethod.make("protected Properties mergeProperties() throws IOException {" +
          "  if(getClass().getName().equals(\"org.springframework.context.support.PropertySourcesPlaceholderConfigurer\")) {" +
          "    props = super.mergeProperties();" +
          "    return props;" +
          "  }" +
          "  return super.mergeProperties();" +
          "} ",
          ctClass);
      ctClass.addMethod(method);
    } catch (CannotCompileException ex) {
      log.error("Patching PropertySourcesPlaceholderConfigurer failed: " + ex.getMessage());
      log.error(ex);
    } catch (Exception e) {
      log.warn("Skip patching PropertySourcesPlaceholderConfigurer: " + e.getMessage());
    }
    
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache is keyed on the same resolver class that process checks for.
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.springframework.core.env.PropertySourcesPropertyResolver"});
  }

}
