/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Tells the host in which encoding a bundle's file is read; null for the default. */
public class EncodingAwareResourceBundleContentProvider {
  private final Object encoding;

  public EncodingAwareResourceBundleContentProvider(Object encoding) {
    this.encoding = encoding;
  }

  public Object getEncoding() {
    return encoding;
  }
}
