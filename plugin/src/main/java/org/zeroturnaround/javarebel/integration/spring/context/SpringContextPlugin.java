/*
 * Registers integration processors for Spring context, annotation-scanning, JavaConfig,
 * message-source, scheduling, validation, remoting, bean-factory and JMX classes, each keyed by a
 * binary class name. All registration happens in preinit, which reads the shared Integration
 * instance and this plugin's class loader once and reuses them for every call. Two groups of
 * registrations depend on static flags in SpringPluginConfiguration; those flags are read at that
 * moment. checkDependencies decides whether the plugin applies by looking up one Spring class
 * resource. The remaining methods return fixed identity and description strings.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.AbstractApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.AbstractRefreshableApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.AnnotationBeanValidationConfigurationLoaderCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.ApplicationObjectSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.BeanMethodInterceptorCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.ConfigurationClassBeanDefinitionReaderCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.ConfigurationClassParserCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.ConfigurationClassPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.GenericApplicationContextCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.MBeanExporterCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.MBeanRegistrationSupportCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.MethodValidationPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.PostProcessorRegistrationDelegateCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.PropertySourcesPlaceholderConfigurerCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.ReloadableResourceBundleMessageSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.ResourceBundleMessageSourceMessageSourceControlCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.RmiServiceExporterCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.ScheduledMethodRunnableCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.SchedulingAnnotationBeanPostProcessorCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.AbstractFallbackCacheOperationSourceCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.BeanAnnotationHelperCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.ClassPathBeanDefinitionScannerCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.ClassPathScanningCandidateComponentProviderCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.ComponentScanAnnotationParserCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.ComponentScanBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.InjectionMetadataCacheCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.ScannedGenericBeanDefinitionCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.annotations.SchedulingAnnotationDrivenBeanDefinitionParserCBP;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.instrument.JBossLoadTimeWeaverCBP;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;
import org.zeroturnaround.javarebel.spring.beans.AbstractBeanDefinitionCBP;
import org.zeroturnaround.javarebel.spring.beans.DefaultListableBeanFactoryCBP;
import org.zeroturnaround.javarebel.spring.beans.PropertyResourceConfigurerCBP;
import org.zeroturnaround.javarebel.spring.beans.XmlBeanDefinitionReaderCBP;

/**
 * Registers class processors that make Spring context, scanning, messaging, scheduling,
 * validation, remoting and JMX classes reloadable.
 */
public class SpringContextPlugin implements Plugin {

  /**
   * Each processor is registered against a fully qualified class name and this plugin's class
   * loader.
   */
  public void preinit() {
    // Every registration below goes through this single instance obtained from the factory.
    Integration integration = IntegrationFactory.getInstance();
    // The loader passed with each registration is the one that loaded this plugin class, not an
    // application loader. It is fetched once so all registrations carry the same loader.
    ClassLoader cl = SpringContextPlugin.class.getClassLoader();
    // Registrations follow in a fixed order. The order is visible where one class name receives
    // two processors, as PropertySourcesPlaceholderConfigurer does further down.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.AbstractApplicationContext",
      new AbstractApplicationContextCBP());
    // PostProcessorRegistrationDelegate sits in the same support package as
    // AbstractApplicationContext.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.PostProcessorRegistrationDelegate",
      new PostProcessorRegistrationDelegateCBP());
    // CommonAnnotationBeanPostProcessor is registered with the injection metadata cache processor.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.CommonAnnotationBeanPostProcessor",
      new InjectionMetadataCacheCBP());
    // AutowiredAnnotationBeanPostProcessor lives in the beans.factory.annotation package, not the
    // context package. It still gets its own new InjectionMetadataCacheCBP, so no processor object
    // is shared between the two post-processors.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor",
      new InjectionMetadataCacheCBP());
    // The next three registrations cover component scanning: the scanner itself, the parser for
    // the XML component-scan element, and the provider that finds candidate components.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ClassPathBeanDefinitionScanner",
      new ClassPathBeanDefinitionScannerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ComponentScanBeanDefinitionParser",
      new ComponentScanBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider",
      new ClassPathScanningCandidateComponentProviderCBP());
    // AbstractFallbackCacheOperationSource is in the cache.interceptor package. It is registered
    // unconditionally, alongside the annotation-related processors.
    integration.addIntegrationProcessor(cl, "org.springframework.cache.interceptor.AbstractFallbackCacheOperationSource",
      new AbstractFallbackCacheOperationSourceCBP());
    // javaconfig
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassPostProcessor",
      new ConfigurationClassPostProcessorCBP());
    // ConfigurationClassParser is always registered, unlike the JavaConfig bean definition reader
    // below, which depends on a flag.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassParser",
      new ConfigurationClassParserCBP());
    // AbstractRefreshableApplicationContext gets its own processor, separate from the one
    // registered for AbstractApplicationContext above.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.AbstractRefreshableApplicationContext",
      new AbstractRefreshableApplicationContextCBP());
    // ScannedGenericBeanDefinition is a definition type produced by classpath scanning.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ScannedGenericBeanDefinition",
      new ScannedGenericBeanDefinitionCBP());
    // BeanAnnotationHelper is another class from the context.annotation package and is registered
    // unconditionally.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.BeanAnnotationHelper",
      new BeanAnnotationHelperCBP());

    // JavaConfig bean definition reading and @Bean method interception are only processed when
    // RELOAD_JAVACONFIG is enabled.
    if (SpringPluginConfiguration.RELOAD_JAVACONFIG) {
      // The flag is checked once here. Changing it after preinit has run does not add or remove
      // these two registrations.
      integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader",
        new ConfigurationClassBeanDefinitionReaderCBP());
      // Nested classes use the binary name with '$', not a dot.
      integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ConfigurationClassEnhancer$BeanMethodInterceptor",
        new BeanMethodInterceptorCBP());
    }

    // This is a springmodules class, not a Spring Framework one, so it only matches in
    // applications that ship springmodules validation.
    integration.addIntegrationProcessor(cl, "org.springmodules.validation.bean.conf.loader.annotation.AnnotationBeanValidationConfigurationLoader",
      new AnnotationBeanValidationConfigurationLoaderCBP());
    
    // One processor instance is registered for both JBoss load-time weaver class names.
    integration.addIntegrationProcessor(cl, new String[] {"org.springframework.instrument.classloading.jboss.JBossLoadTimeWeaver", "org.springframework.instrument.classloading.jboss.JBossModulesAdapter"},
      new JBossLoadTimeWeaverCBP());
    
    // ApplicationObjectSupport is in the context.support package and gets a single processor.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ApplicationObjectSupport", new ApplicationObjectSupportCBP());
    
    // ComponentScanAnnotationParser is the annotation-side counterpart of the XML component-scan
    // parser registered earlier.
    integration.addIntegrationProcessor(cl, "org.springframework.context.annotation.ComponentScanAnnotationParser", new ComponentScanAnnotationParserCBP());
    
    // messages
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ResourceBundleMessageSource",
      new ReloadableResourceBundleMessageSourceCBP());
    // MessageSourceControl is nested in ResourceBundleMessageSource and gets its own processor.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ResourceBundleMessageSource$MessageSourceControl",
      new ResourceBundleMessageSourceMessageSourceControlCBP());
    // GenericApplicationContext is registered between the message-source entries. Its processor is
    // unrelated to messages.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.GenericApplicationContext",
      new GenericApplicationContextCBP());
    // PropertySourcesPlaceholderConfigurer receives a second processor further down, from the
    // beans package.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.PropertySourcesPlaceholderConfigurer",
      new PropertySourcesPlaceholderConfigurerCBP());
    // ReloadableResourceBundleMessageSource gets a fresh processor instance of its own.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.ReloadableResourceBundleMessageSource",
      new ReloadableResourceBundleMessageSourceCBP());
    
    // scheduled tasks
    integration.addIntegrationProcessor(cl, "org.springframework.scheduling.config.AnnotationDrivenBeanDefinitionParser", 
      new SchedulingAnnotationDrivenBeanDefinitionParserCBP());
    // Scheduled beans are handled in three places: the annotation-driven XML parser, the
    // post-processor and the method runnable.
    integration.addIntegrationProcessor(cl, "org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor", 
        new SchedulingAnnotationBeanPostProcessorCBP());
    // ScheduledMethodRunnable is the third of the scheduling registrations.
    integration.addIntegrationProcessor(cl, "org.springframework.scheduling.support.ScheduledMethodRunnable", 
        new ScheduledMethodRunnableCBP());
    
    // bean validation
    integration.addIntegrationProcessor(cl, "org.springframework.validation.beanvalidation.MethodValidationPostProcessor", 
        new MethodValidationPostProcessorCBP());

    // RMI remoting export is registered without any configuration flag.
    integration.addIntegrationProcessor(cl, "org.springframework.remoting.rmi.RmiServiceExporter", 
        new RmiServiceExporterCBP());
    
    // This is the second processor for PropertySourcesPlaceholderConfigurer, registered after the
    // one added above.
    integration.addIntegrationProcessor(cl, "org.springframework.context.support.PropertySourcesPlaceholderConfigurer", 
        new PropertyResourceConfigurerCBP());
    // From here the processors come from the org.zeroturnaround.javarebel.spring.beans package.
    // They target Spring's beans.factory classes: the bean factory, bean definitions and the XML
    // definition reader.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.DefaultListableBeanFactory",
        new DefaultListableBeanFactoryCBP());
    // AbstractBeanDefinition is the base definition type; ScannedGenericBeanDefinition, registered
    // above, is a separate entry.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.support.AbstractBeanDefinition",
        new AbstractBeanDefinitionCBP());
    // XmlBeanDefinitionReader is registered unconditionally.
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.xml.XmlBeanDefinitionReader",
        new XmlBeanDefinitionReaderCBP());
    
    // JmxBean reloading
    if (SpringPluginConfiguration.EXPORT_DISCOVERED_MBEANS) {
      // MBean registration and export are only processed when EXPORT_DISCOVERED_MBEANS is enabled.
      integration.addIntegrationProcessor(cl, "org.springframework.jmx.support.MBeanRegistrationSupport", 
          new MBeanRegistrationSupportCBP());
      // MBeanExporter is registered after MBeanRegistrationSupport. Both are registered only
      // inside this flag check.
      integration.addIntegrationProcessor(cl, "org.springframework.jmx.export.MBeanExporter", 
          new MBeanExporterCBP());
    }

  }

  /**
   * The plugin is active only when the class resource org.springframework.context.Lifecycle can be
   * found. The class loader argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The result starts as false, so a lookup that finds nothing leaves the plugin inactive.
    boolean ret = false;
    
    // The lookup takes the class name in dotted form. Any non-null result counts as found,
    // whatever resource object is returned.
    if (crs.getClassResource("org.springframework.context.Lifecycle") != null) {
      ret = true;
    }
    
    // The result is true only when the Lifecycle resource was found.
    return ret;
  }

  public String getId() {
    // The identifier is a fixed constant, the same for every call.
    return "spring_plugin";
  }

  public String getName() {
    // The display name is a fixed constant.
    return "Spring Context Plugin";
  }

  /**
   * Returned as HTML list items, one per reloading feature.
   */
  public String getDescription() {
    // The literals are constants joined with +, so the compiler folds them into one string. The
    // string holds four list items covering XML definitions, annotated packages, re-wiring, and
    // placeholder properties.
    return "<li>Monitors Spring bean definitions in xml-files, reloads them when changed.</li>"
        + "<li>Monitors packages that could contain Spring beans defined by annotations. If new beans "
        + "(or changes to old ones) are seen, reloads them.</li>"
        + "<li>Makes Spring re-do the bean auto-wiring and singleton bean configuration.</li>"
        + "<li>Disables caches for properties that are replaced replaced for property placeholders"
        + " in Spring's XML configuration files. When underlying properties files have changed, new"
        + " values will be inserted on next reloading of these Spring beans.</li>";
  }

  /**
   * No author or website is reported, so both return null.
   */
  public String getAuthor() {
    // A constant null is returned, so callers that read the author must handle null.
    return null;
  }

  public String getWebsite() {
    // A constant null is returned here as well, matching getAuthor.
    return null;
  }
}
