/*
 * Rewrites java.util.ResourceBundle$Control.newBundle so the property bundles it builds get their
 * source URL and a content provider attached through MiscIntegrationFactory. An added local,
 * __encoding, is reset to null at entry. It takes the second argument of any InputStreamReader
 * constructed in the method. Where a PropertyResourceBundle is constructed, or loadBundle returns
 * a non-null bundle, that encoding and the resource's URL are handed to attachUrl. Cached results
 * are keyed on whether the ResourceBundle$Control class is visible in the pool.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Intercepts java.util.ResourceBundle$Control.newBundle to ensure we get the content provider and encoding information
 * from the URL resource from which these are constructed.
 */
public class ResourceBundleMessageSourceMessageSourceControlCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    // With no ResourceBundle$Control in the pool there is nothing to patch, so the class bytes are
    // left unchanged.
    if (cp.getOrNull("java.util.ResourceBundle$Control") == null) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = ctClass.getDeclaredMethod("newBundle");
    m.addLocalVariable("__encoding", cp.get(Object.class.getName()));
    // The null assignment gives the added local a defined value on every path, so a bundle built
    // without any reader passes a null encoding to the provider.
    m.insertBefore("__encoding = null;");

    m.instrument(new ExprEditor() {

      // We'll need to get hold of the URL source this is instantiating from.
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadBundle".equals(m.getMethodName())) {
          // The result is cast to PropertyResourceBundle and attached only when non-null;
          // classLoader and resourceName are newBundle's own locals, resolved by name inside the
          // patched body.
          m.replace("$_ = $proceed($$);" +

          "if ($_ != null) {" +
          "  MiscIntegrationFactory.getInstance().attachUrl((java.util.PropertyResourceBundle) $_, classLoader.getResource(resourceName), new EncodingAwareResourceBundleContentProvider(__encoding));" +
          "}");
        }
      }

      @Override
      public void edit(NewExpr n) throws CannotCompileException {
        if ("java.util.PropertyResourceBundle".equals(n.getClassName())) {
          n.replace("$_ = $proceed($$);" +
              "MiscIntegrationFactory.getInstance().attachUrl($_, classLoader.getResource(resourceName), new EncodingAwareResourceBundleContentProvider(__encoding));");
        } else if ("java.io.InputStreamReader".equals(n.getClassName())) {
          // Captures the reader's second constructor argument; it reaches the provider only if the
          // reader is built before the bundle within the same newBundle call.
          n.replace("$_ = $proceed($$);" +
              "__encoding = $2;");
        }
      }

    });
  }

  /**
   * The key matches the early return in process, so a pool without the class and one with it are
   * cached separately.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // only look at the classpool on the ResourceBundle$Control class - if this class is available
    return CachingPolicy.keyOnClasses(cp, new String[] { "java.util.ResourceBundle$Control" });
  }

}
