package org.springframework.beans;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.beans.factory.support.MergedBeanDefinitionPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.spring.SpringReloadInfo;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Reloads the bean definitions and singletons of one bean factory. Runs from the host's request
 * hook once the factory's singletons are instantiated, unless its context is refreshing or closing.
 */
public class JrBeanReloader implements ClassEventListener {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private static final List<WeakReference<JrBeanReloader>> reloaders = new ArrayList<WeakReference<JrBeanReloader>>();
  private static final Set<JrBeanEventListener> beanEventListeners =
      Collections.synchronizedSet(WeakUtil.<JrBeanEventListener>createWeakIdentityHashSet());
  private static final AtomicInteger disabled = new AtomicInteger();
  private static final Object reloadLock = new Object();
  private static volatile boolean reloadingBeanDefinitions;

  static {
    ServiceRequestIntegrationFactory.getInstance().addRequestListener(new Runnable() {
      public void run() {
        reloadAll();
      }
    });
  }

  private final JrDefaultListableBeanFactory factory;
  private final PostProcessorRegistry postProcessorRegistry = new PostProcessorRegistry();
  private final Set<Class<?>> queue = Collections.synchronizedSet(new LinkedHashSet<Class<?>>());
  private final Map<File, Long> fileTimes = Collections.synchronizedMap(new HashMap<File, Long>());
  private final Map<Resource, Set<String>> anonymousBeans = Collections.synchronizedMap(new HashMap<Resource, Set<String>>());
  private final Set<File> propertiesFiles = Collections.synchronizedSet(new LinkedHashSet<File>());
  private final Map<Resource, XmlBeanDefinitionReader> xmlResources =
      Collections.synchronizedMap(new LinkedHashMap<Resource, XmlBeanDefinitionReader>());
  private volatile boolean springInitializing = true;
  private volatile boolean preInstantiateSingletonsCalled;

  public JrBeanReloader(JrDefaultListableBeanFactory factory) {
    this.factory = factory;
    synchronized (reloaders) {
      reloaders.add(new WeakReference<JrBeanReloader>(this));
    }
    ReloaderFactory.getInstance().addClassReloadListener(new WeakReference<ClassEventListener>(this));
  }

  public static boolean isReloadingBeanDefinitions() {
    return reloadingBeanDefinitions;
  }

  public static void disableReloadingBeanDefinitions() {
    disabled.incrementAndGet();
  }

  public static void enableReloadingBeanDefinitions() {
    disabled.decrementAndGet();
  }

  public static void jrDestroySingleton(JrDefaultListableBeanFactory bf, String beanName) {
    if (bf.containsSingleton(beanName)) {
      log.info("Destroying singleton {}", beanName);
      ((DefaultSingletonBeanRegistry) bf).destroySingleton(beanName);
    }
  }

  public static void addSpringBeanEventListener(JrBeanEventListener listener) {
    beanEventListeners.add(listener);
  }

  /**
   * Records an XML file the factory's definitions are read from, with its reader, before it is read.
   * Returns the names generated so far, or null when the file is not recorded.
   */
  public static Set<String> registerXmlResource(BeanDefinitionRegistry registry, XmlBeanDefinitionReader reader, Resource resource) {
    JrDefaultListableBeanFactory factory = JrDefaultListableBeanFactoryUtil.getBeanFactory(registry);
    if (isReloadingBeanDefinitions() || factory == null) {
      return null;
    }
    JrBeanReloader reloader = factory.getReloader();
    if (reloader != null && reloader.watch(resource) != null) {
      reloader.xmlResources.put(resource, reader);
      return reloader.generatedNames();
    }
    return null;
  }

  /** After a recorded XML file is read: remembers the names generated for its anonymous beans. */
  public static void xmlResourceRead(BeanDefinitionRegistry registry, Resource resource, Set<String> generatedBefore) {
    if (generatedBefore != null) {
      JrDefaultListableBeanFactoryUtil.getBeanFactory(registry).getReloader().recordAnonymousBeans(resource, generatedBefore);
    }
  }

  /**
   * During a reload, once an XML file has been read without error and before its definitions are
   * registered: Spring names anonymous beans by counting those registered, so the file's own are
   * dropped first, to get the names they had. A file that fails to read leaves them as they are.
   */
  public static void xmlDocumentLoaded(BeanDefinitionRegistry registry, Resource resource) {
    JrDefaultListableBeanFactory factory = JrDefaultListableBeanFactoryUtil.getBeanFactory(registry);
    if (isReloadingBeanDefinitions() && factory != null && factory.getReloader() != null) {
      for (String name : factory.getReloader().anonymousBeans.getOrDefault(resource, Collections.<String>emptySet())) {
        factory.jrRemoveBeanDefinition(name);
      }
    }
  }

  public void setSpringInitializing(boolean springInitializing) {
    this.springInitializing = springInitializing;
  }

  public boolean isPreInstantiateSingletonsCalled() {
    return preInstantiateSingletonsCalled;
  }

  public void setPreInstantiateSingletonsCalled(boolean called) {
    this.preInstantiateSingletonsCalled = called;
  }

  public JrDefaultListableBeanFactory getJrDefaultListableBeanFactory() {
    return factory;
  }

  public PostProcessorRegistry getPostProcessorRegistry() {
    return postProcessorRegistry;
  }

  public int priority() {
    return PRIORITY_CORE;
  }

  public void onClassEvent(int eventType, Class klass) {
    queue.add(klass);
  }

  /**
   * Called before the factory destroys a singleton. While definitions reload, it keeps the singletons
   * that the context reloader keeps (returns false). Of the others it tells the context reloader, so
   * that a configuration class is parsed again, and drops the merged definition and the
   * post-processors' caches, so that they are created afresh and record their dependencies again.
   */
  public boolean destroyingSingleton(String name) {
    if (!reloadingBeanDefinitions) {
      return true;
    }
    if (factory.containsSingleton(name)
        && !ConfigurationReloaderHolder.getInstance().shouldDestroySingleton(factory.getSingleton(name))) {
      return false;
    }
    ConfigurationReloaderHolder.getInstance().beansChanged(factory, Collections.singleton(name));
    factory.jrRemoveMergedBeanDefinition(name);
    for (BeanPostProcessor postProcessor : ((AbstractBeanFactory) factory).getBeanPostProcessors()) {
      if (postProcessor instanceof MergedBeanDefinitionPostProcessor) {
        ((MergedBeanDefinitionPostProcessor) postProcessor).resetBeanDefinition(name);
      }
    }
    return true;
  }

  /** Watches a properties file of the factory's configurers; a resource that is no file is not watched. */
  public boolean watchPropertiesFile(Resource resource) {
    File file = watch(resource);
    if (file != null) {
      propertiesFiles.add(file);
    }
    return file != null;
  }

  /** Records the modification time of the resource's file, or returns null when it is no file. */
  private File watch(Resource resource) {
    try {
      File file = resource.getFile();
      fileTimes.put(file, Long.valueOf(file.lastModified()));
      return file;
    } catch (IOException e) {
      return null;
    }
  }

  private boolean fileChanged(File file) {
    Long now = Long.valueOf(file.lastModified());
    return !now.equals(fileTimes.put(file, now));
  }

  /**
   * Calls the processor for each queued class; classes it puts into processLater stay queued.
   */
  public void processQueue(Map<String, BeanWithDefinition> allSingletons,
      Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass, JrBeanProcessor processor) {
    Set<Class<?>> processLater = new HashSet<Class<?>>();
    for (Class<?> klass : queued()) {
      Map<String, BeanWithDefinition> singletons = singletonsForClass.get(klass);
      processor.reprocess(klass, singletons == null ? new HashMap<String, BeanWithDefinition>() : singletons, processLater);
      if (!processLater.contains(klass)) {
        queue.remove(klass);
      }
    }
  }

  /** Destroys the singletons through the context reloader and creates them again. */
  public void reprocess(Map<String, BeanWithDefinition> singletons, Class<?> klass) {
    if (singletons == null || singletons.isEmpty()) {
      return;
    }
    log.info("Reprocessing beans {} of {}", singletons.keySet(), klass.getName());
    JrContextReloader contextReloader = ConfigurationReloaderHolder.getInstance();
    for (String name : singletons.keySet()) {
      contextReloader.destroyBeansRecursively(factory, name, new JrContextReloader.CycleDetector());
    }
    for (String name : singletons.keySet()) {
      if (factory.containsBeanDefinition(name) && !factory.containsSingleton(name)) {
        factory.getBean(name);
      }
    }
  }

  /** Injects @Autowired and @Value again into each application singleton that is still live. */
  public void processNeedsAutowire(Map<String, BeanWithDefinition> allSingletons) {
    for (Map.Entry<String, BeanWithDefinition> e : allSingletons.entrySet()) {
      BeanWithDefinition bwd = e.getValue();
      if (bwd.definition.getRole() != BeanDefinition.ROLE_APPLICATION || !factory.containsSingleton(e.getKey())
          || factory.getSingleton(e.getKey()) != bwd.bean) {
        continue;
      }
      try {
        factory.autowireBean(bwd.bean);
      } catch (Exception ex) {
        log.warn("Failed to autowire " + e.getKey() + " again", ex);
      }
    }
  }

  private List<Class<?>> queued() {
    synchronized (queue) {
      return new ArrayList<Class<?>>(queue);
    }
  }

  private static void reloadAll() {
    List<JrBeanReloader> live = new ArrayList<JrBeanReloader>();
    synchronized (reloaders) {
      for (Iterator<WeakReference<JrBeanReloader>> it = reloaders.iterator(); it.hasNext();) {
        JrBeanReloader r = it.next().get();
        if (r == null) {
          it.remove();
        } else {
          live.add(r);
        }
      }
    }
    for (JrBeanReloader r : live) {
      r.reloadIfReady();
    }
  }

  void reloadIfReady() {
    if (!preInstantiateSingletonsCalled || springInitializing || disabled.get() > 0) {
      return;
    }
    synchronized (reloadLock) {
      boolean interrupted = Thread.interrupted();
      reloadingBeanDefinitions = true;
      try {
        reload();
      } catch (Throwable t) {
        log.error("Reloading bean definitions failed", t);
      } finally {
        reloadingBeanDefinitions = false;
        Thread.interrupted();
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  private void reload() {
    JrContextReloader contextReloader = ConfigurationReloaderHolder.getInstance();
    Map<String, IdentityKey> definitionsBefore = definitions();
    Map<String, IdentityKey> singletonsBefore = singletons();
    boolean changed = !queue.isEmpty();
    // A scan marks the definitions it registers so that one reload replaces each once, and reads
    // classes through the context's metadata cache, which may hold a class as it was before.
    for (String name : factory.getBeanDefinitionNames()) {
      BeanDefinition bd = factory.getBeanDefinition(name);
      if (bd instanceof JrBeanDefinition) {
        ((JrBeanDefinition) bd).setScanned(false);
      }
    }
    Object resourceLoader = ((Map<?, ?>) ReflectionUtil.getFieldValue(factory, "resolvableDependencies")).get(ResourceLoader.class);
    if (resourceLoader instanceof DefaultResourceLoader) {
      ((DefaultResourceLoader) resourceLoader).clearResourceCaches();
    }

    for (JrComponentScanner scanner : factory.getBeanFactoryData().getComponentScanners()) {
      try {
        scanner.scan(factory);
      } catch (Exception e) {
        log.error("Re-scanning " + scanner + " failed", e);
      }
      Thread.interrupted();
    }
    boolean propertiesChanged = false;
    List<File> files;
    synchronized (propertiesFiles) {
      files = new ArrayList<File>(propertiesFiles);
    }
    for (File file : files) {
      if (fileChanged(file)) {
        log.info("Properties file changed: {}", file);
        propertiesChanged = true;
      }
    }
    changed |= reloadXml(propertiesChanged) | propertiesChanged;
    changed |= !definitionsBefore.equals(definitions()) || !singletonsBefore.equals(singletons());
    if (!changed) {
      return;
    }
    log.info("Reloading bean definitions of {}", factory);
    // Spring caches methods and annotations of classes that may have been redefined.
    ReflectionUtils.clearCache();
    AnnotationUtils.clearCache();
    ((Map<?, ?>) ReflectionUtil.getFieldValue(factory, "factoryMethodCandidateCache")).clear();

    Map<String, BeanWithDefinition> allSingletons = new LinkedHashMap<String, BeanWithDefinition>();
    Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass = new HashMap<Class<?>, Map<String, BeanWithDefinition>>();
    for (Map.Entry<String, IdentityKey> e : singletons().entrySet()) {
      BeanWithDefinition bwd = new BeanWithDefinition(e.getValue().object, factory.getBeanDefinition(e.getKey()));
      allSingletons.put(e.getKey(), bwd);
      singletonsForClass.computeIfAbsent(ClassUtils.getUserClass(bwd.bean), k -> new LinkedHashMap<String, BeanWithDefinition>())
          .put(e.getKey(), bwd);
    }
    contextReloader.prepareRunPostProcessor(this, allSingletons, singletonsForClass, factory);
    // Config classes are parsed from the class that enhancement replaced, remembered in this attribute.
    for (String name : factory.getBeanDefinitionNames()) {
      BeanDefinition bd = factory.getBeanDefinition(name);
      Object configClass = bd.getAttribute("com.talnolio.jrebel.spring.configuration.class");
      if (configClass instanceof Class && bd instanceof AbstractBeanDefinition) {
        ((AbstractBeanDefinition) bd).setBeanClass((Class<?>) configClass);
      }
    }
    contextReloader.runPostProcessor(this, allSingletons, factory);
    for (String name : factory.getBeanDefinitionNames()) {
      try {
        BeanDefinition bd = factory.getMergedBeanDefinition(name);
        if (bd instanceof RootBeanDefinition && bd.getFactoryMethodName() != null) {
          contextReloader.checkForRemovedBeanConfiguration(factory, name, (RootBeanDefinition) bd);
        }
      } catch (NoSuchBeanDefinitionException e) {
        // removed meanwhile
      }
    }
    // As in a refresh, the factory post-processors run after the configuration-class pass, so that
    // they resolve its definitions too.
    for (JrBeanFactoryPostProcessor postProcessor : postProcessorRegistry.getPostProcessors()) {
      postProcessor.postProcessBeanFactory(factory);
      Thread.interrupted();
    }
    for (Class<?> klass : queued()) {
      reprocess(singletonsForClass.get(klass), klass);
      queue.remove(klass);
    }
    Thread.interrupted();
    factory.preInstantiateSingletons();
    Thread.interrupted();
    // The singletons left get the new values and the beans created again.
    processNeedsAutowire(allSingletons);
    contextReloader.lifecycleStart(factory);

    Set<Class<?>> recreated = new HashSet<Class<?>>();
    for (Map.Entry<String, IdentityKey> e : singletons().entrySet()) {
      if (!e.getValue().equals(singletonsBefore.get(e.getKey()))) {
        recreated.add(e.getValue().object.getClass());
      }
    }
    BeanChangeEvent event = new BeanChangeEvent(recreated);
    List<JrBeanEventListener> listeners;
    synchronized (beanEventListeners) {
      listeners = new ArrayList<JrBeanEventListener>(beanEventListeners);
    }
    for (JrBeanEventListener listener : listeners) {
      listener.beansMayHaveChanged(event);
    }
    log.info("Reloaded bean definitions, re-created beans of {}", recreated);
  }

  /** Loads the changed XML files again (all of them when forced) by their readers. */
  private boolean reloadXml(boolean force) {
    boolean loaded = false;
    List<Map.Entry<Resource, XmlBeanDefinitionReader>> entries;
    synchronized (xmlResources) {
      entries = new ArrayList<Map.Entry<Resource, XmlBeanDefinitionReader>>(xmlResources.entrySet());
    }
    for (Map.Entry<Resource, XmlBeanDefinitionReader> e : entries) {
      try {
        if (!fileChanged(e.getKey().getFile()) && !force) {
          continue;
        }
        log.info("Reloading bean definitions from {}", e.getKey());
        SpringReloadInfo.enterXmlBeanDefinitionManagerKey();
        try {
          // The file's own anonymous beans are dropped once it has been read (xmlDocumentLoaded).
          Set<String> generatedBefore = generatedNames();
          generatedBefore.removeAll(anonymousBeans.getOrDefault(e.getKey(), Collections.<String>emptySet()));
          e.getValue().loadBeanDefinitions(e.getKey());
          recordAnonymousBeans(e.getKey(), generatedBefore);
          loaded = true;
        } finally {
          SpringReloadInfo.exitXmlBeanDefinitionManagerKey();
          Thread.interrupted();
        }
      } catch (Exception ex) {
        log.error("Reloading " + e.getKey() + " failed", ex);
      }
    }
    return loaded;
  }

  /** The names Spring generated for anonymous beans, such as "pkg.Clock#0". */
  private Set<String> generatedNames() {
    Set<String> names = new HashSet<String>();
    for (String name : factory.getBeanDefinitionNames()) {
      if (name.contains(BeanDefinitionReaderUtils.GENERATED_BEAN_NAME_SEPARATOR)) {
        names.add(name);
      }
    }
    return names;
  }

  private void recordAnonymousBeans(Resource resource, Set<String> generatedBefore) {
    Set<String> names = generatedNames();
    names.removeAll(generatedBefore);
    anonymousBeans.put(resource, names);
  }

  private Map<String, IdentityKey> definitions() {
    Map<String, IdentityKey> result = new HashMap<String, IdentityKey>();
    for (String name : factory.getBeanDefinitionNames()) {
      result.put(name, new IdentityKey(factory.getBeanDefinition(name)));
    }
    return result;
  }

  private Map<String, IdentityKey> singletons() {
    Map<String, IdentityKey> result = new LinkedHashMap<String, IdentityKey>();
    for (String name : factory.getSingletonNames()) {
      Object bean = factory.getSingleton(name);
      if (bean != null && factory.containsBeanDefinition(name)) {
        result.put(name, new IdentityKey(bean));
      }
    }
    return result;
  }

  /** Compares the object it holds by identity. */
  private static class IdentityKey {
    final Object object;

    IdentityKey(Object object) {
      this.object = object;
    }

    public boolean equals(Object o) {
      return o instanceof IdentityKey && ((IdentityKey) o).object == object;
    }

    public int hashCode() {
      return System.identityHashCode(object);
    }
  }

  /** The factory post-processors that each reload runs again. */
  public static class PostProcessorRegistry {
    private final Set<JrBeanFactoryPostProcessor> postProcessors =
        Collections.synchronizedSet(new LinkedHashSet<JrBeanFactoryPostProcessor>());

    public void registerPostProcessor(JrBeanFactoryPostProcessor postProcessor) {
      postProcessors.add(postProcessor);
    }

    List<JrBeanFactoryPostProcessor> getPostProcessors() {
      synchronized (postProcessors) {
        return new ArrayList<JrBeanFactoryPostProcessor>(postProcessors);
      }
    }
  }
}
