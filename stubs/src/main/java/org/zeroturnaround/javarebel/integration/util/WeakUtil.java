/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collections;
import java.util.Set;

public class WeakUtil {
  public static <T> Set<T> createWeakIdentityHashSet() {
    return Collections.newSetFromMap(new WeakIdentityHashMap<T, Boolean>());
  }
}
