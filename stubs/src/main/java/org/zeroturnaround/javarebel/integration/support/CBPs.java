/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.expr.ExprEditor;

import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CBPs {
  public static Processed process(ClassPool cp, CtClass ctClass) {
    return new Processed(ctClass);
  }

  /** Replaces every call of the named method with the source. */
  public static ExprEditor replaceMethodCall(String methodName, String src) {
    return new JavassistUtil.MethodCallReplaceEditor(methodName, src);
  }

  public static class Processed {
    private final CtClass ctClass;

    Processed(CtClass ctClass) {
      this.ctClass = ctClass;
    }

    /** Runs the source at the end of the static initializer, making one if there is none. */
    public Processed insertAfterClinit(String src) throws CannotCompileException {
      CtConstructor clinit = ctClass.makeClassInitializer();
      clinit.insertAfter(src);
      return this;
    }
  }
}
