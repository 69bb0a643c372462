/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** What the host calls with a class's bytes as the class loads; returns the bytes to define. */
public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
