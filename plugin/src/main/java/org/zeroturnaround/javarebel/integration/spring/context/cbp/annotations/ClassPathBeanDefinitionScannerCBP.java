/*
 * Rewrites a Spring classpath bean-definition scanner class at load time with Javassist so that
 * its scans feed per-factory reload data. Each constructor that calls super resolves the scanner's
 * registry to a JrDefaultListableBeanFactory where possible and stores that factory's data in an
 * added field. Code injected later reads this field and skips its own work when it is null. doScan
 * logs each base package and, before each findCandidateComponents call, attaches a per-package
 * ClassPathScanningDirManager. While bean definitions are being reloaded, checkCandidate accepts
 * an unscanned match, and where Spring has the needed classes, bean names can be reused across
 * scans.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.springframework.beans.JrBeanDefinition;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrClassPathScanningCandidateComponentProvider;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class ClassPathBeanDefinitionScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below name Spring, logging and utility
    // classes without package prefixes; ClassPathScanningDirManager is imported by its full class
    // name.
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.context");
    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.util");
    cp.importPackage(ClassPathScanningDirManager.class.getName());

    // jrLog is static and shared by every instance. jrBfd is final, so each patched constructor
    // must assign it exactly once, which the injected code does on both of its branches.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Spring\");", ctClass));
    ctClass.addField(CtField.make("private final " + JrBeanFactoryData.class.getName() + " jrBfd;", ctClass));

    // Only constructors that call super are patched, so each object runs the assignment to the
    // final field just once.
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        // Here registry is the scanner's field. An application context is unwrapped to its bean
        // factory. If getBeanFactory throws, the context itself is tested against the factory
        // type, fails that test and leaves jrBfd null.
        c.insertAfter("Object beanFactoryBase = registry;" +
    		  "if (beanFactoryBase instanceof ConfigurableApplicationContext) {" +
    		  "  try {" +
    		  "    beanFactoryBase = ((ConfigurableApplicationContext)beanFactoryBase).getBeanFactory();" +
    		  "  } catch (Exception e) {}" +
    		  "}" +
    		  "if (beanFactoryBase instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {" +
    		  "  jrBfd = ((" + JrDefaultListableBeanFactory.class.getName() + ")beanFactoryBase).getBeanFactoryData();" +
    		  "  jrLog.info(\"{} using {}\", MiscUtil.identityToString(this), MiscUtil.identityToString(beanFactoryBase));" +
    		  "} else {" +
    		  "  jrBfd = null;" +
    		  "}");
      }
    }

    // checkCandidate may be absent from the scanned class; in that case the rest of the patching
    // still happens.
    try {
      CtMethod checkCandidate = ctClass.getDeclaredMethod("checkCandidate");
      checkCandidate.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("isCompatible".equals(m.getMethodName())) {
            // The original isCompatible result is kept in $_ and returned unless a reload is in
            // progress. During a reload, if the existing definition ($2) is not marked scanned,
            // the new one ($1) is marked scanned and checkCandidate returns true at once. A later
            // check against that marked definition then falls back to isCompatible.
            m.replace("$_ = $proceed($$);" +
                      "if (" + JrBeanReloader.class.getName() + ".isReloadingBeanDefinitions()) {" +
                      "  boolean scanned = ((" + JrBeanDefinition.class.getName() + ") $2).isScanned();" +
                      "  if (!scanned) {" +
                      "    ((" + JrBeanDefinition.class.getName() + ") $1).setScanned(true);" +
                      "    return true;" +
                      "  }" +
                      "}");
          }
        }
      });
    } catch (NotFoundException e) {
    }
    // Unlike checkCandidate, doScan is required; a NotFoundException here propagates out of
    // process.
    CtMethod doScan = ctClass.getDeclaredMethod("doScan");
    // $1 is the base-package array, and each entry gets one debug line, so an empty array logs
    // nothing.
    doScan.insertBefore(
      "{" +
      "  for (int i = 0; i < $1.length; i++) {" +
      "    jrLog.debug(\"Scanning base-package '{}' for components\", $1[i]);" +
    	"  }" +
    	"}"
    );
    doScan.instrument(new ExprEditor() {
      public void edit(MethodCall m)
          throws CannotCompileException {
        if ("findCandidateComponents".equals(m.getMethodName())) {
          // The package argument keys a map in jrBfd. The first scan of a package creates and
          // stores a manager, and later scans of the same package reuse it. $0 is the call's
          // target, which is cast to JrClassPathScanningCandidateComponentProvider. When jrBfd is
          // null all of this is skipped, and the original call runs in either case.
          m.replace("{" +
          		"   if (jrBfd != null) {" +
          		"    Map _jrPackageToMonitoredClasses = jrBfd.getPackagesToMonitoredClassesMap();" +
          		"    ClassPathScanningDirManager jrManager = (ClassPathScanningDirManager)_jrPackageToMonitoredClasses.get($1);" +
          		"    if (jrManager == null) {" +
          		"      jrManager = new ClassPathScanningDirManager();" +
          		"      _jrPackageToMonitoredClasses.put($1, jrManager);" +
          		"    }" +
          		"    ((" + JrClassPathScanningCandidateComponentProvider.class.getName() + ")$0).setMonitoredClasses(jrManager);" +
          		"  }" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });

    // Name reuse needs both Spring classes to be present and the persistent-names setting to be
    // left enabled; otherwise generateBeanName calls inside doScan are left untouched.
    if (supportsScannedBeans(cp) && !SpringPluginConfiguration.DISABLE_PERSISTENT_BEAN_NAMES) {
      implementNameReuse(ctClass);
      doScan.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("generateBeanName".equals(m.getMethodName())) {
            m.replace("$_ = generateOrReuseBeanName($1);");
          }
        }
      });
    }
  }

  /**
   * The added helper always calls the configured generator first. It returns jrBfd's reuse name
   * only when the class name is known, jrBfd is set, the generator is a DefaultBeanNameGenerator
   * and the definition is a ScannedGenericBeanDefinition; in every other case it returns the
   * generated name.
   */
  private void implementNameReuse(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make(
        "private String generateOrReuseBeanName(BeanDefinition def) {" +
        "  String generatedName = this.beanNameGenerator.generateBeanName(def, this.registry);" +
        "  String beanClass = def.getBeanClassName();" +
        // Are we able to reuse beanNames?
        "  boolean isReusable = beanClass != null" +
        "      && jrBfd != null" +
        "      && this.beanNameGenerator instanceof DefaultBeanNameGenerator" +
        "      && def instanceof ScannedGenericBeanDefinition;" +
        "  if (!isReusable) " +
        "    return generatedName;" +
        "  return jrBfd.getReuseBeanName(beanClass, generatedName);" +
      "}",
      ctClass));
  }

  /**
   * Both class names are looked up through the class pool, and each must resolve for this to be
   * true.
   */
  private boolean supportsScannedBeans(ClassPool cp) {
    return cp.getOrNull("org.springframework.context.annotation.ScannedGenericBeanDefinition") != null
        && cp.getOrNull("org.springframework.beans.factory.support.DefaultBeanNameGenerator") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The patched bytecode differs depending on supportsScannedBeans, so cached results are keyed
    // on that flag and are not shared between pools that differ in it.
    return CachingPolicy.keyOnFlags(supportsScannedBeans(cp));
  }

}
