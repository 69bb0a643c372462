/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Records which file each resource bundle was read from, and how. */
public class MiscIntegrationFactory {
  private static final MiscIntegrationFactory INSTANCE = new MiscIntegrationFactory();

  private final Map<Object, Object[]> attached = Collections.synchronizedMap(new WeakHashMap<Object, Object[]>());

  public static MiscIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void attachUrl(Object bundle, URL url, Object contentProvider) {
    attached.put(bundle, new Object[] {url, contentProvider});
    LoggerFactory.getLogger("Host").debug("Bundle {} read from {}", bundle, url);
  }

  /** The URL and content provider attached to the bundle, or null. */
  public Object[] getAttached(Object bundle) {
    return attached.get(bundle);
  }
}
