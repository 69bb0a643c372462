/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

public class ResourceIntegrationFactory {
  private static final ResourceIntegrationFactory INSTANCE = new ResourceIntegrationFactory();

  public static ResourceIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** On unless rebel.resource_integration=false. */
  public boolean isEnabled() {
    return !"false".equals(System.getProperty("rebel.resource_integration"));
  }
}
