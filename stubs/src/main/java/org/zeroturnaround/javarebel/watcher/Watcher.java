/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public interface Watcher {
  /** Paths relative to the watched dir, added or changed since the previous call. */
  Collection<String> getAddedOrChangedPaths();

  /** The same question as a yes/no, consuming the changes likewise. */
  boolean hasChanged();
}
