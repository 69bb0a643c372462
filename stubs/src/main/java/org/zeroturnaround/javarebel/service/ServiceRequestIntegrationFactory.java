/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Brackets one request per thread (nested ones count once). At the start of the outermost one, at
 * most once per check interval, the host's change check runs, then the request listeners.
 */
public class ServiceRequestIntegrationFactory {
  private static final ServiceRequestIntegrationFactory INSTANCE = new ServiceRequestIntegrationFactory();

  private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
    protected int[] initialValue() {
      return new int[1];
    }
  };
  private final List<Runnable> checks = new CopyOnWriteArrayList<Runnable>();
  private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
  private final AtomicLong lastCheck = new AtomicLong();

  public static ServiceRequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** The host's own change check, run before the listeners. */
  public void addChangeCheck(Runnable check) {
    checks.add(check);
  }

  /** Own code to be called at the start of each outermost request. */
  public void addRequestListener(Runnable listener) {
    listeners.add(listener);
  }

  public void fireBeforeRequest() {
    long last = lastCheck.get();
    long now = System.currentTimeMillis();
    if (depth.get()[0]++ > 0 || now - last < ConfigurationFactory.getInstance().getCheckInterval()
        || !lastCheck.compareAndSet(last, now)) {
      return;
    }
    for (Runnable r : checks) {
      run(r);
    }
    for (Runnable r : listeners) {
      run(r);
    }
  }

  public void fireRequestFinally() {
    depth.get()[0]--;
  }

  private static void run(Runnable r) {
    try {
      r.run();
    } catch (RuntimeException e) {
      LoggerFactory.getLogger("Host").error("Request listener failed", e);
    }
  }
}
