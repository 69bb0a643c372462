/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.Collection;

public class MultiWatcher implements Watcher {
  private final Collection<Watcher> watchers;

  private MultiWatcher(Collection<Watcher> watchers) {
    this.watchers = new ArrayList<Watcher>(watchers);
  }

  public static Watcher make(Collection<Watcher> watchers) {
    return new MultiWatcher(watchers);
  }

  public Collection<String> getAddedOrChangedPaths() {
    Collection<String> all = new ArrayList<String>();
    for (Watcher w : watchers) {
      all.addAll(w.getAddedOrChangedPaths());
    }
    return all;
  }

  public boolean hasChanged() {
    return !getAddedOrChangedPaths().isEmpty();
  }
}
