/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Times one operation; stop() logs the elapsed time at trace level. */
public class StopWatch {
  private final Logger logger;
  private final String operation;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String operation) {
    this.logger = logger;
    this.operation = operation;
  }

  public void stop() {
    logger.trace("{} took {} ms", operation, Long.valueOf((System.nanoTime() - start) / 1000000L));
  }
}
