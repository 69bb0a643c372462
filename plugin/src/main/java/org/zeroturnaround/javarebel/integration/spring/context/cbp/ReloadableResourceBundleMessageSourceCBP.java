/*
 * Sets the patched message source's cache duration to the configured check interval, appending the
 * assignment to each constructor that calls super.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ReloadableResourceBundleMessageSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The interval is read once, when this processor class initializes.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String setMillisSrc;
    // The field is written directly when the class declares cacheMillis; otherwise the setter is
    // called.
    if (JavassistUtil.hasDeclaredField(ctClass, "cacheMillis")) {
      setMillisSrc = "this.cacheMillis = " + CHECK_INTERVAL + "L;";
    } else {
      setMillisSrc = "setCacheMillis(" + CHECK_INTERVAL + "L);";
    }
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Constructors that delegate through this(...) are skipped because they reach a
      // super-calling constructor, which already sets the value.
      if (c.callsSuper()) {
        c.insertAfter(setMillisSrc);
      }
    }
  }

}
