/*
 * Keeps an XML component-scan element with its parser and parser context so the element can be
 * reparsed against a bean factory later. When the rescan-only-changed-packages option is on and
 * resource integration is enabled, the constructor resolves the element's base-package attribute
 * to classpath directories and watches them for class file changes. scan then skips reparsing when
 * the watcher reports no change, and otherwise reparses only once the factory's reloader reports
 * that preInstantiateSingletons was called. getSpec renders the element's tag and attributes as a
 * string.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrDefaultListableBeanFactoryUtil;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class ComponentScannerXml implements JrComponentScanner {

  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");
  /**
   * One class-file filter shared by every instance's directory watchers.
   */
  private static final PathFilter filter = new ClassFilePathFilter();

  private final JrBeanDefinitionParser beanDefinitionParser;
  private final Element element;
  private final ParserContext parserContext;
  /**
   * Null when watching is off, base-package is missing or empty, or no directory resolved; then
   * scan never skips on account of changes.
   */
  private final Watcher watcher;

  public ComponentScannerXml(JrBeanDefinitionParser beanDefinitionParser, Element element, ParserContext parserContext) {
    this.beanDefinitionParser = beanDefinitionParser;
    this.element = element;
    this.parserContext = parserContext;
    
    // A null element or a missing attribute gives a null package, which turns watching off.
    Attr basePackageAttr = element == null ? null : element.getAttributeNode("base-package");
    String basePackage = basePackageAttr == null ? null : basePackageAttr.getValue();
    watcher = listenForPackageDirectoryFileEvents(basePackage);
    jrLogger.info("New scanner {}", this); 
  }

  private Watcher listenForPackageDirectoryFileEvents(String basePackage) {
    if(!SpringPluginConfiguration.RESCAN_ONLY_CHANGED_PACKAGES || !ResourceIntegrationFactory.getInstance().isEnabled()) 
      return null;
    
    if (basePackage == null || basePackage.length() == 0) return null;
    
    final Collection<URL> resources = getPackageResources(basePackage);
    final Map<File, Watcher> watchers = new HashMap<File, Watcher>();
    
    for(URL url : resources) {
      if(ResourceUtils.isFileURL(url)) {
        final File dir = ResourceUtils.getFile(url);
        // A directory returned more than once, from several package tokens or classpath entries,
        // gets only one watcher.
        if (dir.isDirectory() && !watchers.containsKey(dir)) {
          watchers.put(dir, DirWatcher.make(dir, filter));
          jrLogger.info("Start listening directory {} for changes in package {}", dir, basePackage); 
        }
      }
    }
    
    if (watchers.size() == 0) return null;
    
    // The per-directory watchers are combined into the single watcher that scan checks.
    return MultiWatcher.make(watchers.values());
  }

  public Element getElement() {
    return element;
  }

  public JrBeanDefinitionParser getBeanDefinitionParser() {
    return beanDefinitionParser;
  }

  public Object getSpec() {
    // Two scanners whose elements have the same tag and attributes give equal specs; without an
    // element only this instance matches itself.
    if (element != null) {
      return elementToString(new StringBuilder()).toString();
    }
    // identity should be enough
    return this;
  }

  public void scan(JrDefaultListableBeanFactory factory) {
    if (watcher != null && !watcher.hasChanged()) {
      jrLogger.info("Skipping re-scanning of {}", this);
      return;
    }

    // Without a reloader, or before preInstantiateSingletons was called, scan does nothing at all.
    if (factory.getReloader() != null && factory.getReloader().isPreInstantiateSingletonsCalled()) {
      StopWatch sw = jrLogger.createStopWatch("ComponentScannerXml.scan");
      try {
        jrLogger.trace("Re-scanning {}", this);
        beanDefinitionParser.reparse(element, parserContext);
      } finally {
        sw.stop();
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("XmlComponentScanner[parser ");
    sb.append(MiscUtil.identityToString(beanDefinitionParser));
    sb.append(" with factory ");
    sb.append(MiscUtil.identityToString(JrDefaultListableBeanFactoryUtil.getBeanFactory(parserContext)));
    sb.append(" and context ");
    sb.append(MiscUtil.identityToString(parserContext));

    if (element != null) {
      elementToString(sb);
    }

    sb.append(" and watching ");
    // Appends true or false depending on whether a watcher was created.
    sb.append(watcher != null);

    return sb.toString();
  }

  private StringBuilder elementToString(StringBuilder sb) {
    sb.append(" <");
    sb.append(element.getTagName());

    NamedNodeMap nnm = element.getAttributes();
    // Each attribute is appended through the DOM node's toString; null items are skipped.
    for (int i = 0; i < nnm.getLength(); i++) {
      Node n = nnm.item(i);
      if (n != null) {
        sb.append(" ");
        sb.append(n);
      }
    }
    sb.append("> ");
    return sb;
  }

  private static Collection<URL> getPackageResources(String basePackage) {
    try {
      final Collection<URL> result = new ArrayList<URL>();
      // base-package may list several packages, so "a.b, c.d;e.f" gives "a/b", "c/d" and "e/f".
      final String[] packages = StringUtils.tokenizeToStringArray(basePackage, ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS);
      for (int i = 0; i < packages.length; i++) {
         // Surrounding spaces are trimmed before dots become slashes, so " c.d" still maps to
         // "c/d".
         final String packagePath = packages[i].trim().replace('.', '/');
         final Enumeration<URL> urls = ClassUtils.getDefaultClassLoader().getResources(packagePath);
         while (urls.hasMoreElements())
           result.add(urls.nextElement());
      }
      return result;
    } catch (IOException e) {
      // An I/O failure yields an empty list, so no directory is watched and this scanner always
      // reparses.
      jrLogger.warn("Failed to get package resources", e);
      return Collections.emptyList();
    }
  }

}
