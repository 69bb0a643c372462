/*
 * Instruments Spring's ConfigurationClassBeanDefinitionReader so that definitions produced from
 * bean methods can be registered again on reload. A createdByThis set records every definition
 * this reader registers, and each registration is first reported to ConfigurationReloaderSpring3.
 * When the BeanMethod API is present, the existence checks in the bean method loader are negated
 * for definitions that forceOverwrite accepts. Loading of imported resources is bracketed by
 * SpringReloadInfo enter and exit calls.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;

/**
 * CBP for ConfigurationClassBeanDefinitionReader
 */
public class ConfigurationClassBeanDefinitionReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {


  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.context.annotation"); // for BeanMethod and ConfigurationClass
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");

    // Wrapped as synchronized because forceOverwrite reads it and every registration writes it;
    // membership is what marks a definition as this reader's own.
    ctClass.addField(CtField.make("private final Set createdByThis = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());", ctClass));

    CtMethod loadBeanDefinitionsForModelMethod;

    // Tries loadBeanDefinitionsForBeanMethod first and falls back to
    // loadBeanDefinitionsForModelMethod; if neither is declared, the NotFoundException propagates
    // and processing fails.
    try {
      loadBeanDefinitionsForModelMethod = ctClass.getDeclaredMethod("loadBeanDefinitionsForBeanMethod");
    } catch (NotFoundException e) {
      loadBeanDefinitionsForModelMethod = ctClass.getDeclaredMethod("loadBeanDefinitionsForModelMethod");
    }

    // Computed once and final so the anonymous editor can read it; the helper methods are added,
    // and referenced, only when it is true.
    final boolean hasBeanMethod = hasBeanMethod(cp);

    if (hasBeanMethod) {
      // add instance methods in order to be accessible for the edit(MethodCall) method
      ctClass.addMethod(CtMethod.make("private boolean hasOverloads(BeanMethod bm) {" +
                                      "  String name = bm.getMetadata().getMethodName();" +
                                      "  for (Iterator it = bm.getConfigurationClass().getBeanMethods().iterator(); it.hasNext(); ) {" +
                                      "    BeanMethod other = (BeanMethod) it.next();" +
                                      "    if (bm != other && name.equals(other.getMetadata().getMethodName()))" +
                                      "      return true;" +
                                      "  }" +
                                      "  return false;" +
                                      "}", ctClass));

      // Walks the originating chain to its root before reading the factory method name: if C
      // originates from B and B from A, A's name is returned. forceOverwrite accepts an existing
      // definition only when this reader created it, the bean method has no same-named sibling,
      // and the names match.
      ctClass.addMethod(CtMethod.make("private String getFactoryMethodName(BeanDefinition def) {" +
                                      "  while (def.getOriginatingBeanDefinition() != null)" +
                                      "    def = def.getOriginatingBeanDefinition();" +
                                      "  return def.getFactoryMethodName();" +
                                      "}", ctClass));

      // overwrite an existing definition only if this reader created it from the same, non-overloaded method
      ctClass.addMethod(CtMethod.make("private boolean forceOverwrite(BeanMethod beanMethod, String beanName) {" +
                                      "  BeanDefinition oldDef = registry.getBeanDefinition(beanName);" +
                                      "  return !hasOverloads(beanMethod)" +
                                      "      && createdByThis.contains(oldDef)" +
                                      "      && MiscUtil.objectEquals(beanMethod.getMetadata().getMethodName(), getFactoryMethodName(oldDef));" +
                                      "}", ctClass));
    }

    loadBeanDefinitionsForModelMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();

        // treat an existing definition as absent when it should be overwritten
        if (hasBeanMethod && ("containsBeanDefinition".equals(methodName) || "isOverriddenByExistingDefinition".equals(methodName))) {
          // Example: an existing definition from the same non-overloaded method gives true &&
          // !true, so the loader sees no conflict and registers the new definition.
          m.replace("$_ = $proceed($$) && !forceOverwrite(beanMethod, beanName);");
        }

        // track definitions registered by this reader
        if ("registerBeanDefinition".equals(methodName)) {
          // $1 is the bean name and $2 the definition; the reloader is told before the definition
          // is recorded and before Spring registers it.
          m.replace("ConfigurationReloaderSpring3.beforeRegisterConfigBean(registry, $1, $2);" +

                    "createdByThis.add($2);" +

                    "$proceed($$);");
        }
      }
    });

    CtMethod m = ctClass.getDeclaredMethod("loadBeanDefinitionsFromImportedResources");


    m.insertBefore(SpringReloadInfo.class.getName() + ".enterXmlBeanDefinitionManagerKey();");
    // With true the exit runs also when loading throws, keeping enter and exit paired.
    m.insertAfter(SpringReloadInfo.class.getName() + ".exitXmlBeanDefinitionManagerKey();", true);
  }

  private static boolean hasBeanMethod(ClassPool cp) {
    return cp.getOrNull("org.springframework.context.annotation.BeanMethod") != null
        && JavassistUtil.hasDeclaredMethod(cp, "org.springframework.context.annotation.ConfigurationClass", "getBeanMethods");
  }

  /**
   * The processed bytecode differs with this flag, so cached results are keyed on it.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(hasBeanMethod(cp));
  }
}
