/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Per-thread, re-entrant markers by key. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, int[]>> ACTIVE = new ThreadLocal<Map<String, int[]>>() {
    protected Map<String, int[]> initialValue() {
      return new HashMap<String, int[]>();
    }
  };

  public static void enter(String key) {
    int[] count = ACTIVE.get().get(key);
    if (count == null) {
      ACTIVE.get().put(key, count = new int[1]);
    }
    count[0]++;
  }

  public static void exit(String key) {
    int[] count = ACTIVE.get().get(key);
    if (count != null && --count[0] <= 0) {
      ACTIVE.get().remove(key);
    }
  }

  public static boolean isActive(String key) {
    return ACTIVE.get().containsKey(key);
  }
}
