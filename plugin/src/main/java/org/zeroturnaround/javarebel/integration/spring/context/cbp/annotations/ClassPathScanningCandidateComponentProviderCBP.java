/*
 * Patches Spring's classpath component scanner so scanning is logged and timed and, during
 * reloads, narrowed to resources a ClassPathScanningDirManager approves. process adds a logger, a
 * volatile manager field that setMonitoredClasses fills once, and a one-time warning flag. It then
 * rewrites the scanning method, and the index-based lookup when present, and finally replaces
 * getLog calls in constructors with a static logger. The scanning method is instrumented first,
 * then copied to a __-prefixed method whose body keeps those edits, and its own body becomes a
 * stopwatch wrapper calling the copy. Cached results are keyed on whether Spring's Resource
 * declares isReadable.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.springframework.core.JrScannerManager;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrClassPathScanningCandidateComponentProvider;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassPathScanningCandidateComponentProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Plugin-side logger for problems found while patching; the generated code logs through its own
   * jrlog field instead.
   */
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Spring");

  /**
   * Base package for which a missing manager during a reload does not trigger the warning.
   */
  private static final String MODULE_DETECTION_PACKAGE = "org.springframework.data.**.repository.support";

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage(JrScannerManager.class.getName());
    cp.importPackage(ClassPathScanningDirManager.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrlog = " + "LoggerFactory.getLogger(\"Spring\");", ctClass));
    // jrManager is read by scanning code and set through setMonitoredClasses; _warned stops the
    // missing-manager warning from repeating on the same instance.
    ctClass.addField(CtField.make("private volatile ClassPathScanningDirManager jrManager;", ctClass));
    ctClass.addField(CtField.make("private volatile boolean _warned;", ctClass));
    ctClass.addInterface(cp.get(JrClassPathScanningCandidateComponentProvider.class.getName()));
    // A second call when a manager is already set is logged and ignored, so the first manager
    // stays; passing null while none is set leaves the field null.
    ctClass.addMethod(CtNewMethod.make("public void setMonitoredClasses(ClassPathScanningDirManager jrManager) {" + "  if (this.jrManager == null) {"
        + "    this.jrManager = jrManager;" + "  } else {" + "    jrlog.info(\"Avoid overwritting {} with {}\", this.jrManager, jrManager);" + "  }"
        + "}", ctClass));

    patchFindCandidateComponents(cp, ctClass);

    // The index-based lookup is declared only in some Spring versions, so it is patched only when
    // present; its second parameter is logged as the package being scanned.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "addCandidateComponentsFromIndex")) {
      CtMethod addCandidateComponentsFromIndex = ctClass.getDeclaredMethod("addCandidateComponentsFromIndex");
      addCandidateComponentsFromIndex.insertBefore("{" + "  jrlog.debug(\"Scanning package '{}' for candidate components using an index\", $2);" + "}");
      addCandidateComponentsFromIndex.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getMetadataReader".equals(m.getMethodName())) {
            // Traces each class name found together with the first argument passed to
            // getMetadataReader.
            m.replace("$_ = $proceed($$);" + "jrlog.trace(\"Scanner found '{}' for '{}'\", $_.getClassMetadata().getClassName(), $1);");
          }
        }
      });
    }

    addStaticLogger(ctClass);
  }

  /**
   * Adds a static commons-logging logger and makes the constructors use it instead of calling getLog.
   */
  private void addStaticLogger(CtClass ctClass) throws CannotCompileException {
    // The class literal is built from the patched class's own name, so each patched class gets its
    // own static log.
    ctClass.addField(CtField.make("private static final org.apache.commons.logging.Log _logger = "
        + "org.apache.commons.logging.LogFactory.getLog(" + ctClass.getName() + ".class);", ctClass));

    // Every getLog call in each constructor is swapped for the static field, so building a
    // provider reuses that log; other calls are untouched.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      constructor.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("getLog")) {
            m.replace("$_ = _logger;");
          }
        }
      });
    }

  }

  /**
   * Chooses scanCandidateComponents if declared, else findCandidateComponents; with neither, it
   * logs an error and leaves the class without the scanning edits.
   */
  private void patchFindCandidateComponents(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    final CtMethod ctMethod;

    if (JavassistUtil.hasDeclaredMethod(ctClass, "scanCandidateComponents")) {
      ctMethod = ctClass.getDeclaredMethod("scanCandidateComponents");
    } else if (JavassistUtil.hasDeclaredMethod(ctClass, "findCandidateComponents")) {
      ctMethod = ctClass.getDeclaredMethod("findCandidateComponents");
    } else {
      log.error("unsupported version of " + ctClass.getName());
      return;
    }
    ctMethod.insertBefore("{" + "  jrlog.info(\"Scanning package '{}' for candidate components\", $1);" + "}");
    // $1 is the base package, and the after-hook calls $_.size(), so the chosen method must return
    // a collection.
    ctMethod.insertAfter("{" + "  jrlog.info(\"Scanned package '{}' found \" + $_.size() + \" candidate components\", $1);" + "}");

    // Instrumenting before the copy below makes the __ copy carry these replacements; the wrapper
    // body set afterwards contains no such calls.
    ctMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("resolveBasePackage".equals(m.getMethodName())) {
          // Each resolved package is passed to the manager's addPackage when a manager is set;
          // with none, the value passes through unchanged.
          m.replace("{" + "  $_ = $proceed($$);" + "  if (jrManager != null) {" + "    jrManager.addPackage($_);" + "  }" + "}");
        } else if ("getResources".equals(m.getMethodName())) {
          // The filter calls Resource.isReadable, so it is generated only when that method exists;
          // otherwise the string is empty and getResources is only timed and logged.
          boolean filterIsReadable = resourceHasIsReadable(cp);
          String filterWithIsReadable = !filterIsReadable ? "" :
          // needs filtering
              "    {" +
                  // only while scanning or reloading bean definitions
                  "      boolean reloading = JrScannerManager.isScanning() || " +
                  "        MonitorUtil.isActive(\"XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY\") ||" +
                  "        (org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions() && " +
                  "ConfigurationReloaderSpring3.isActive());" +
                  // filter resources through the manager when one is set
                  "      if (reloading && jrManager != null) {" +
                  "        ArrayList filtered = new ArrayList($_.length);" +
                  "        for(int i = 0; i< $_.length; i++) {" +
                  "          org.springframework.core.io.Resource res = (org.springframework.core.io.Resource) $_[i];" +
                  "          if (res.isReadable() && jrManager.jrShouldScan(res)) {" +
                  "            filtered.add((org.springframework.core.io.Resource)res);" +
                  "          }" +
                  "        }" +
                  "        $_ = ($r) filtered.toArray(new org.springframework.core.io.Resource[0]);" +
                  "        jrlog.info(\"reduced resources count \" + $_.length);" +
                  "      }" +
                  // warn once when no manager is set
                  "      if (reloading && jrManager == null) {" +
                  "        boolean ignoreWarning = \"" + MODULE_DETECTION_PACKAGE + "\".equals(basePackage);" +
                  "        if (!_warned && !ignoreWarning) {" +
                  "          _warned = true;" +
                  "          jrlog.warn(\"monitoredClasses not set in \" + this, new Throwable(\"STACKTRACE\"));" +
                  "        }" +
                  "      }" +
                  "    }";
          // Filtering runs only while a scan, XML bean reload or Spring 3 configuration reload is
          // active and a manager is set: 10 resources of which 3 are readable and approved by
          // jrShouldScan leave $_ with 3. With no manager in that state, a warning with a stack
          // trace is logged once unless basePackage equals MODULE_DETECTION_PACKAGE. The stopwatch
          // stops in finally, so it also stops when getResources throws.
          m.replace("{" + "  StopWatch sw2 = jrlog.createStopWatch(\"ClassPathScanningCandidateComponentProvider#getResources\");"
              + "  try {" + "    $_ = $proceed($$);" + "    jrlog.info(\"{} found \" + $_.length + \" resources with {}\", "
              + "MiscUtil.identityToString($0), $1);" + filterWithIsReadable + "  }" + "  finally {" + "    sw2.stop();" + "  }" + "}");
        } else if ("isCandidateComponent".equals(m.getMethodName()) && m.getSignature().contains("MetadataReader")) {
          // Only the overload whose signature mentions MetadataReader is timed; other
          // isCandidateComponent calls are left unchanged.
          m.replace("{"
              + "  StopWatch sw3 = jrlog.createStopWatch(\"ClassPathScanningCandidateComponentProvider#isCandidateComponent\");"
              + "  try {" + "    $_ = $proceed($$);" + "  }" + "  finally {" + "    sw3.stop();" + "  }" + "}");
        } else if ("getMetadataReader".equals(m.getMethodName())) {
          // Traces the class name found for each resource argument passed to getMetadataReader.
          m.replace("$_ = $proceed($$);" + "jrlog.trace(\"Scanner found '{}' in '{}'\", $_.getClassMetadata().getClassName(), $1);");
        }
      }
    });

    // copy the original method and wrap the original with a stopwatch that delegates to the copy
    String underlyingMethodName = "__" + ctMethod.getName();
    // The copy has the same parameters and the instrumented body, named with a __ prefix, for
    // example __scanCandidateComponents.
    ctClass.addMethod(CtNewMethod.copy(ctMethod, underlyingMethodName, ctClass, null));

    // $$ forwards every argument unchanged, and the finally block stops the overall timer even
    // when scanning throws.
    ctMethod.setBody("{  StopWatch sw = jrlog.createStopWatch(\"ClassPathScanningCandidateComponentProvider#" +
        ctMethod.getName() + "\");  try {    return " + underlyingMethodName + "($$);  } finally {    sw.stop();   }}");
  }

  /**
   * Returns false when Resource cannot be found in the pool, so a pool without Spring core
   * disables filtering instead of failing the patch.
   */
  private static boolean resourceHasIsReadable(final ClassPool cp) {
    try {
      return JavassistUtil.hasDeclaredMethod(cp.get("org.springframework.core.io.Resource"), "isReadable");
    } catch (NotFoundException nfe) {
      log.trace("org.springframework.core.io.Resource not found", nfe);
      return false;
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(final ClassPool cp, ClassLoader cl) {
    // The patched bytecode varies only by whether the isReadable filter was emitted, so that flag
    // alone serves as the cache key.
    return CachingPolicy.keyOnFlags(resourceHasIsReadable(cp));
  }

}
