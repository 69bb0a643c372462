/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Makes a CtClass from the given bytes in a pool over the defining loader and the system path,
 * lets the subclass patch it and returns the new bytes. The output is cached per class, input bytes
 * and caching policy key. On an exception the class is left unchanged.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool(true);
      if (cl != null) {
        cp.insertClassPath(new LoaderClassPath(cl));
      }
      CachingPolicy policy = getCachingPolicy(cp, cl);
      String key = policy == null ? null : className + "/" + Arrays.hashCode(bytecode) + "/" + policy.key;
      byte[] cached = key == null ? null : cache.get(key);
      if (cached != null) {
        return cached;
      }
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      byte[] result = ctClass.toBytecode();
      ctClass.detach();
      LoggerFactory.getLogger("Host").info("Applied {} to {}", getClass().getSimpleName(), className);
      if (key != null) {
        cache.put(key, result);
      }
      return result;
    } catch (Throwable e) {
      LoggerFactory.getLogger("Host").error("Processor " + getClass().getName() + " failed on " + className
          + ", class left unchanged: " + e, e);
      return bytecode;
    }
  }

  /** Whatever changes the patched bytes besides the input bytes; null caches by the input only. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return new CachingPolicy("");
  }

  public static class CachingPolicy {
    final String key;

    CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder sb = new StringBuilder();
      for (String name : classNames) {
        sb.append(cp.getOrNull(name) != null).append(',');
      }
      return new CachingPolicy(sb.toString());
    }
  }
}
