package org.zeroturnaround.javarebel.spring.beans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Records each XML file the reader loads for its factory, so that a reload reads it again when it
 * changes.
 */
public class XmlBeanDefinitionReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JavassistUtil.getDeclaredMethod(ctClass, "loadBeanDefinitions",
        new String[] {"org.springframework.core.io.support.EncodedResource"})
      .insertBefore("org.springframework.beans.JrBeanReloader.registerXmlResource(getRegistry(), this, $1.getResource());");
  }
}
