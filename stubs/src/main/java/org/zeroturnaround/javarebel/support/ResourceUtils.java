/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {
  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  public static File getFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getFile());
    } catch (IllegalArgumentException e) {
      return new File(url.getFile());
    }
  }
}
