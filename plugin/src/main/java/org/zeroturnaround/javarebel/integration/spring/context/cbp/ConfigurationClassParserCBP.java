/*
 * Instruments Spring's ConfigurationClassParser with a logger and two independent changes. In
 * parse(Set), a FileNotFoundException from inner parse calls is swallowed with a warning only
 * during a bean definition reload and only when its message contains "does not exist"; anything
 * else is rethrown. processConfigurationClass records during normal processing whether each
 * configuration class was imported. During reload it skips a class that arrives as imported but
 * was first recorded as not imported. Cached results are keyed on whether ConfigurationClass has
 * isImported.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationClassParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.zeroturnaround.javarebel");
    // Importing the parser's own package lets the injected code name ConfigurationClass without a
    // prefix.
    cp.importPackage(ctClass.getPackageName());

    ctClass.addField(CtField.make("private static final Logger log = LoggerFactory.getLogger(\"Spring\");", ctClass));

    skipImportingScannedComponents(cp, ctClass);

    ignoreParsingErrorsForRemovedClassesOnReload(ctClass);
  }

  /**
   * Ignores FileNotFound errors for removed classes on reload when parsing previously seen configuration.
   */
  private void ignoreParsingErrorsForRemovedClassesOnReload(CtClass ctClass) throws CannotCompileException {
    CtMethod parse = JavassistUtil.getDeclaredMethod(ctClass, "parse", new String[]{ Set.class.getName() });

    // Without a parse(Set) overload only this change is skipped; the import handling has already
    // been applied.
    if (parse == null) { return; }

    parse.instrument(CBPs.replaceMethodCall("parse", "try {" +
      "  $_ = $proceed($$);" +
      "} catch(java.io.FileNotFoundException notFound) {" +
      "  if (!JrBeanReloader.isReloadingBeanDefinitions()) {" +
      "    throw notFound;" +
      "  }" +
      "  else if (notFound.getMessage() == null || !notFound.getMessage().contains(\"does not exist\")) {" +
      "    throw notFound;" +
      "  }" +
      "  else {" +
      "    log.warn(\"Failed to re-parse '\" + holder.getBeanName() + \"' during reload, most likely class was renamed or deleted!\");" +
      "  }" +
      "}"));
  }

  private void skipImportingScannedComponents(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    if (!supportsImports(cp)) { return; }

    // The injected code casts registry to JrDefaultListableBeanFactory, so without that field
    // nothing is added.
    if (!JavassistUtil.hasDeclaredField(ctClass, "registry")) { return; }

    // getExisting finds a previously processed equal ConfigurationClass, by map lookup when
    // configurationClasses is a Map and otherwise by scanning it with equals; it returns null when
    // none matches.
    if (isOfType(ctClass.getDeclaredField("configurationClasses"), Map.class)) {
      ctClass.addMethod(CtMethod.make("private ConfigurationClass getExisting(ConfigurationClass key) {" +
        "  return (ConfigurationClass) configurationClasses.get(key);" +
        "}", ctClass));
    }
    else {
      ctClass.addMethod(CtMethod.make("private ConfigurationClass getExisting(ConfigurationClass key) {" +
        "  for (Iterator it = configurationClasses.iterator(); it.hasNext(); ) {" +
        "    ConfigurationClass cc = (ConfigurationClass) it.next();" +
        "    if (cc.equals(key))" +
        "      return cc;" +
        "  }" +
        "  return null;" +
        "}", ctClass));
    }

    // Example: on first processing a scanned class X is recorded as X=false; on reload, if X
    // arrives imported, originallyImported is false and processing returns early. A class is
    // recorded as imported only if it is imported now and any existing equal entry was imported
    // too.
    ctClass.getDeclaredMethod("processConfigurationClass")
      .insertBefore("JrBeanFactoryData data = ((JrDefaultListableBeanFactory) registry).getBeanFactoryData();" +
      "String name = $1.getMetadata().getClassName();" +
      "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
      "  Boolean originallyImported = (Boolean) data.getProcessedConfigurationClasses().get(name);" +
      "  if ($1.isImported() && originallyImported != null && !originallyImported.booleanValue()) {" +
      "    log.trace(\"skipped importing configuration {}\", name);" +
      "    return;" +
      "  }" +
      "} else {" +
      "  ConfigurationClass existing = getExisting($1);" +
      "  boolean isImported = $1.isImported() && (existing == null || existing.isImported());" +
      "  data.getProcessedConfigurationClasses().put(name, Boolean.valueOf(isImported));" +
      "}");
  }

  /**
   * Compares the field's declared type exactly, so a field typed as a Map subtype does not count
   * as Map.
   */
  private boolean isOfType(CtField field, Class<?> expected) throws NotFoundException {
    CtClass expectedCt = field.getDeclaringClass().getClassPool().get(expected.getName());
    return field.getType().equals(expectedCt);
  }

  private boolean supportsImports(ClassPool cp) {
    CtClass config = cp.getOrNull("org.springframework.context.annotation.ConfigurationClass");
    return config != null && JavassistUtil.hasDeclaredMethod(config, "isImported");
  }

  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(supportsImports(cp));
  }
}
