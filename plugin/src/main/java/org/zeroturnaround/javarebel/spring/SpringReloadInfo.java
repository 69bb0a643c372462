package org.zeroturnaround.javarebel.spring;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Marks XML bean definitions read during a reload, so that their scans see only changed classes.
 */
public class SpringReloadInfo {
  public static final String XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY = "XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY";

  public static void enterXmlBeanDefinitionManagerKey() {
    if (JrBeanReloader.isReloadingBeanDefinitions()) {
      MonitorUtil.enter(XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY);
    }
  }

  public static void exitXmlBeanDefinitionManagerKey() {
    if (JrBeanReloader.isReloadingBeanDefinitions()) {
      MonitorUtil.exit(XML_BEAN_DEFINITION_RESOURCE_RELOAD_KEY);
    }
  }
}
