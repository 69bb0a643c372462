package org.zeroturnaround.javarebel.spring.beans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Records each XML file the reader loads for its factory, and the anonymous beans it names, so that a
 * reload reads it again when it changes, and drops them only once the changed file has been read.
 */
public class XmlBeanDefinitionReaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod load = JavassistUtil.getDeclaredMethod(ctClass, "loadBeanDefinitions",
        new String[] {"org.springframework.core.io.support.EncodedResource"});
    load.addLocalVariable("jrGeneratedBefore", cp.get("java.util.Set"));
    load.insertBefore("jrGeneratedBefore = org.springframework.beans.JrBeanReloader.registerXmlResource(getRegistry(), this, $1.getResource());");
    load.insertAfter("org.springframework.beans.JrBeanReloader.xmlResourceRead(getRegistry(), $1.getResource(), jrGeneratedBefore);");
    JavassistUtil.getDeclaredMethod(ctClass, "registerBeanDefinitions",
        new String[] {"org.w3c.dom.Document", "org.springframework.core.io.Resource"})
      .insertBefore("org.springframework.beans.JrBeanReloader.xmlDocumentLoaded(getRegistry(), $2);");
  }
}
