/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/**
 * Prints to stderr with level and logger name; trace and debug only when the system property
 * rebel.log.debug (or rebel.log.trace for trace) is true. Javassist compiles no varargs, so each
 * level has explicit overloads, the Throwable form declared before the Object form.
 */
public class Logger {
  private static final boolean DEBUG = Boolean.getBoolean("rebel.log.debug") || Boolean.getBoolean("rebel.log.trace");
  private static final boolean TRACE = Boolean.getBoolean("rebel.log.trace");

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public void trace(String msg) { if (TRACE) log("TRACE", msg, null, null); }
  public void trace(String msg, Throwable t) { if (TRACE) log("TRACE", msg, null, t); }
  public void trace(String msg, Object a) { if (TRACE) log("TRACE", msg, new Object[] {a}, null); }
  public void trace(String msg, Object a, Object b) { if (TRACE) log("TRACE", msg, new Object[] {a, b}, null); }
  public void trace(String msg, Object[] args) { if (TRACE) log("TRACE", msg, args, null); }

  public void debug(String msg) { if (DEBUG) log("DEBUG", msg, null, null); }
  public void debug(String msg, Throwable t) { if (DEBUG) log("DEBUG", msg, null, t); }
  public void debug(String msg, Object a) { if (DEBUG) log("DEBUG", msg, new Object[] {a}, null); }
  public void debug(String msg, Object a, Object b) { if (DEBUG) log("DEBUG", msg, new Object[] {a, b}, null); }
  public void debug(String msg, Object[] args) { if (DEBUG) log("DEBUG", msg, args, null); }

  public void info(String msg) { log("INFO", msg, null, null); }
  public void info(String msg, Throwable t) { log("INFO", msg, null, t); }
  public void info(String msg, Object a) { log("INFO", msg, new Object[] {a}, null); }
  public void info(String msg, Object a, Object b) { log("INFO", msg, new Object[] {a, b}, null); }
  public void info(String msg, Object[] args) { log("INFO", msg, args, null); }

  public void warn(String msg) { log("WARN", msg, null, null); }
  public void warn(String msg, Throwable t) { log("WARN", msg, null, t); }
  public void warn(String msg, Object a) { log("WARN", msg, new Object[] {a}, null); }
  public void warn(String msg, Object a, Object b) { log("WARN", msg, new Object[] {a, b}, null); }
  public void warn(String msg, Object[] args) { log("WARN", msg, args, null); }

  public void error(String msg) { log("ERROR", msg, null, null); }
  public void error(String msg, Throwable t) { log("ERROR", msg, null, t); }
  public void error(String msg, Object a) { log("ERROR", msg, new Object[] {a}, null); }
  public void error(String msg, Object a, Object b) { log("ERROR", msg, new Object[] {a, b}, null); }
  public void error(String msg, Object[] args) { log("ERROR", msg, args, null); }
  public void error(Throwable t) { log("ERROR", String.valueOf(t), null, t); }

  public StopWatch createStopWatch(String operation) {
    return new StopWatch(this, operation);
  }

  private void log(String level, String msg, Object[] args, Throwable t) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (int i = 0; args != null && i < args.length; i++) {
      int at = msg == null ? -1 : msg.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(msg, from, at).append(format(args[i]));
      from = at + 2;
    }
    sb.append(msg == null ? "null" : msg.substring(from));
    synchronized (System.err) {
      System.err.println("[Host] " + level + " " + name + ": " + sb);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  private static String format(Object arg) {
    return arg instanceof Object[] ? java.util.Arrays.toString((Object[]) arg) : String.valueOf(arg);
  }
}
