/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int PRIORITY_CORE = 0;
  /** A loaded class was redefined with new bytes. */
  int EVENT_RELOADED = 0;

  int priority();

  void onClassEvent(int eventType, Class klass);
}
