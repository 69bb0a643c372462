/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Snapshots the modification times of the accepted files under a dir and compares on each call. */
public class DirWatcher implements Watcher {
  private final File dir;
  private final PathFilter filter;
  private Map<String, Long> snapshot;

  private DirWatcher(File dir, PathFilter filter) {
    this.dir = dir;
    this.filter = filter;
    this.snapshot = scan();
  }

  public static Watcher make(File dir, PathFilter filter) {
    return new DirWatcher(dir, filter);
  }

  public synchronized Collection<String> getAddedOrChangedPaths() {
    Map<String, Long> now = scan();
    Collection<String> changed = new ArrayList<String>();
    for (Map.Entry<String, Long> e : now.entrySet()) {
      if (!e.getValue().equals(snapshot.get(e.getKey()))) {
        changed.add(e.getKey());
      }
    }
    snapshot = now;
    return changed;
  }

  public boolean hasChanged() {
    return !getAddedOrChangedPaths().isEmpty();
  }

  private Map<String, Long> scan() {
    Map<String, Long> times = new HashMap<String, Long>();
    scan(dir, "", times);
    return times;
  }

  private void scan(File d, String prefix, Map<String, Long> times) {
    File[] files = d.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      String path = prefix + f.getName();
      if (f.isDirectory()) {
        scan(f, path + "/", times);
      } else if (filter.accept(path)) {
        times.put(path, Long.valueOf(f.lastModified() ^ (f.length() << 40)));
      }
    }
  }
}
