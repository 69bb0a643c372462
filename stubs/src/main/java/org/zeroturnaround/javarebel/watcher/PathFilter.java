/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

public interface PathFilter {
  boolean accept(String path);
}
