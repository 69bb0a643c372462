/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Holds the class event listeners weakly and calls them, highest priority first. */
public class ReloaderFactory {
  private static final ReloaderFactory INSTANCE = new ReloaderFactory();

  private final List<WeakReference<ClassEventListener>> listeners = new ArrayList<WeakReference<ClassEventListener>>();

  public static ReloaderFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void addClassReloadListener(WeakReference<ClassEventListener> listener) {
    listeners.add(listener);
  }

  public void fireClassEvent(int eventType, Class<?> klass) {
    List<ClassEventListener> live = new ArrayList<ClassEventListener>();
    synchronized (this) {
      for (Iterator<WeakReference<ClassEventListener>> it = listeners.iterator(); it.hasNext();) {
        ClassEventListener listener = it.next().get();
        if (listener == null) {
          it.remove();
        } else {
          live.add(listener);
        }
      }
    }
    Collections.sort(live, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return Integer.compare(b.priority(), a.priority());
      }
    });
    for (ClassEventListener listener : live) {
      try {
        listener.onClassEvent(eventType, klass);
      } catch (RuntimeException e) {
        LoggerFactory.getLogger("Host").error("Class event listener " + listener + " failed", e);
      }
    }
  }
}
