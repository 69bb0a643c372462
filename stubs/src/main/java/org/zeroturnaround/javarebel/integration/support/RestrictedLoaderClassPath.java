/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.LoaderClassPath;

/** Finds class files through the given loader only, without loading them. */
public class RestrictedLoaderClassPath extends LoaderClassPath {
  public RestrictedLoaderClassPath(ClassLoader cl) {
    super(cl);
  }
}
