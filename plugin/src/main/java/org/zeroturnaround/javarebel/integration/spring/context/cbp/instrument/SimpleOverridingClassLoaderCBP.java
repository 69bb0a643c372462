/*
 * Makes the processed class loader a ClassResourceSource that the integration runtime can serve
 * reloadable classes through. Once its ClassLoader constructor finishes, it excludes three package
 * prefixes and registers the instance with IntegrationFactory. The added loadClassForOverriding
 * returns an already loaded class first, then a reloadable class from IntegrationFactory, and only
 * then defers to the superclass. Class resources are read from the parent loader, while both local
 * resource lookups return null.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp.instrument;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SimpleOverridingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    // Exclude JRebel packages and register SimpleOverridingClassLoader with JRebel
    CtConstructor constructor = ctClass.getDeclaredConstructor(
        cp.get(new String[]{ClassLoader.class.getName()}));
    // $0 and this both denote the instance under construction.
    constructor.insertAfter(
        "excludePackage(\"com.talnolio.javarebel\");"
        + "excludePackage(\"org.zeroturnaround.javarebel\");"
        + "excludePackage(\"org.zeroturnaround.jrebel\");"
        + "IntegrationFactory.getInstance().registerClassLoader($0, this);");

    // Add method for finding reloadable classes
    ctClass.addMethod(CtNewMethod.make(
        "protected Class loadClassForOverriding(String name) throws ClassNotFoundException {" +
        "  Class result = findLoadedClass(name);" +
        "  if (result != null)" +
        "    return result;" +
        "  result = IntegrationFactory.getInstance().findReloadableClass(this, name);" +
        "  if (result != null)" +
        "    return result;" +
        "  return super.loadClassForOverriding(name);" +
        "}", ctClass));

    // Remove transformIfNecessary method if present
    try {
      // Only a method declared on this class is removed; if there is none, the NotFoundException
      // is swallowed and processing continues.
      ctClass.removeMethod(ctClass.getDeclaredMethod("transformIfNecessary"));
    } catch (NotFoundException e) {}

    // Make SimpleOverridingClassLoader implement getClassResource method:
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "  String name = className.replace('.', '/') + \".class\";" +

        // Class resource is looked up from the parent class loader only
        "  return ResourceUtil.asResource(getParent().getResource(name));" +
        "}", ctClass));

    // Always returns null, so this loader never resolves any name locally.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  return null;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  return null;" +
        "}", ctClass));

  }

}
