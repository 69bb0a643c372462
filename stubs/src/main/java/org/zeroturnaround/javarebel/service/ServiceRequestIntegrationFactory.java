/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Brackets one request per thread (nested ones count once). At the start of the outermost one the
 * host's change check runs, then the request listeners.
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
    if (depth.get()[0]++ > 0) {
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
