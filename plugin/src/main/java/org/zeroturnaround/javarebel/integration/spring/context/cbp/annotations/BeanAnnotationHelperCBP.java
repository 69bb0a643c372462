package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * While bean definitions reload, a @Bean method's name and scoped-proxy flag are read again
 * instead of answered from the static caches.
 */
public class BeanAnnotationHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String[][] methodAndCache = {{"determineBeanNameFor", "beanNameCache"}, {"isScopedProxy", "scopedProxyCache"}};
    for (String[] mc : methodAndCache) {
      if (JavassistUtil.hasDeclaredMethod(ctClass, mc[0]) && JavassistUtil.hasDeclaredField(ctClass, mc[1])) {
        ctClass.getDeclaredMethod(mc[0]).insertBefore(
            "if (org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions()) { " + mc[1] + ".remove($1); }");
      }
    }
  }
}
