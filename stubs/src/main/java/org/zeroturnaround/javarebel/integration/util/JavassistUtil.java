/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {
  public static boolean hasDeclaredMethod(ClassPool cp, String className, String method) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, method);
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /** The declared method with exactly these parameter types, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] paramTypes) {
    try {
      return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(paramTypes));
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** Adds a local that holds the parameter at the 1-based index from the method's start. */
  public static void addLocalForParameter(CtMethod method, int index, String name)
      throws CannotCompileException, NotFoundException {
    method.addLocalVariable(name, method.getParameterTypes()[index - 1]);
    method.insertBefore(name + " = $" + index + ";");
  }

  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String src;

    public MethodCallReplaceEditor(String methodName, String src) {
      this.methodName = methodName;
      this.src = src;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (methodName.equals(m.getMethodName())) {
        m.replace(src);
      }
    }
  }
}
