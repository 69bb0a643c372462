/*
 * Rewrites every declared method so that each call named info or debug still runs and is then
 * repeated on a separate logger, with a fresh RuntimeException carrying the stack. Calls named
 * isDebugEnabled are forced to true. The method destroy returns immediately while bean definitions
 * are reloading.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/*
 * mirror info/debug logging with stack traces and skip destroy while bean definitions are reloading
 */
public class RmiServiceExporterCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.beans");

    // The field is added before instrumentation so the injected calls can resolve jrLogger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"RmiServiceExporter\");", ctClass));

    for (CtMethod m: ctClass.getDeclaredMethods()) {
      m.instrument(new ExprEditor() {
        // Matching is by method name only, whatever the receiver. $_ = $proceed($$) keeps the
        // original call and its result, and "" + $1 turns the first argument into a string, with
        // null becoming "null".
        public void edit(MethodCall m) throws CannotCompileException {
          if ("info".equals(m.getMethodName()) || "debug".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
            		"jrLogger." + m.getMethodName() + "(\"\" + $1, new RuntimeException());");
          } else if ("isDebugEnabled".equals(m.getMethodName())) {
            // Forcing true makes debug calls that are guarded by this check run, so they get
            // mirrored too.
            m.replace("$_ = true;");
          }
        }
      });
    }
    // destroy must be declared in this class itself, or getDeclaredMethod throws.
    ctClass.getDeclaredMethod("destroy").insertBefore(
        "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "  return;" +
        "}");
  }

}
