/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtil {
  /** The method declared by the class itself, made accessible, or null. */
  public static Method getDeclaredMethod(Class<?> klass, String name, Class<?>[] parameterTypes) {
    try {
      Method m = klass.getDeclaredMethod(name, parameterTypes);
      m.setAccessible(true);
      return m;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /** The value of the named field, declared by the object's class or a superclass, or null. */
  public static Object getFieldValue(Object target, String name) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }
}
