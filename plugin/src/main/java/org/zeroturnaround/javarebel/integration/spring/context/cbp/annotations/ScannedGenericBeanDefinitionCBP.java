/*
 * Adds the JrScannedGenericBeanDefinition interface to the processed class and changes nothing
 * else, so its instances pass instanceof checks and casts against that type.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations;

import org.springframework.beans.JrScannedGenericBeanDefinition;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ScannedGenericBeanDefinitionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // classPool.get throws NotFoundException if the interface cannot be found.
    ctClass.addInterface(classPool.get(JrScannedGenericBeanDefinition.class.getName()));
  }

}
