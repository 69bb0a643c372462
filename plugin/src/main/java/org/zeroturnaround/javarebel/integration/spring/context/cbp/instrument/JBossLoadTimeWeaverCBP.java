/*
 * Only when rebel.enable_test_hacks is true, rewrites the processed class's ClassLoader-taking
 * constructor. Every write to delegatingTransformer there then stores whatever
 * Wildfly13ClassTransformerHelper.getDelegatingClassFileTransformer returns for the assigned
 * value.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.instrument;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Test hack only.
 */
public class JBossLoadTimeWeaverCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Read once when this class initializes, so later changes to the setting do not affect
   * processing.
   */
  public static final boolean TEST_HACKS = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!TEST_HACKS) {
      return;
    }
    // Importing the class name lets the injected code refer to the helper by its simple name.
    cp.importPackage(Wildfly13ClassTransformerHelper.class.getName());
    CtConstructor constructor = ctClass.getDeclaredConstructor(
      cp.get(new String[]{ClassLoader.class.getName()}));

    constructor.instrument(new ExprEditor() {
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isWriter() && "delegatingTransformer".equals(f.getFieldName())) {
          // $proceed performs the original field write, and $1 is the value being assigned.
          f.replace("$proceed(" + Wildfly13ClassTransformerHelper.class.getSimpleName()
                  + ".getDelegatingClassFileTransformer($1));");
        }
      }
    });
  }
}
