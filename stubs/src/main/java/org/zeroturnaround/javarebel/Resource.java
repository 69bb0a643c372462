/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {
  URL toURL();
}
