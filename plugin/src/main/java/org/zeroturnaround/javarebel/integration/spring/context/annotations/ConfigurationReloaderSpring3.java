/*
 * Extends the Spring 2 reloader to handle @Configuration classes and @Bean factory methods during
 * a context reload. prepareRunPostProcessor finds the queued classes that act as bean factories
 * and destroys the beans they produced, following the maps kept in JrBeanFactoryData. It then
 * restores those maps and reprocesses the factory beans. runPostProcessor then re-runs Spring's
 * ConfigurationClassPostProcessor inside the RUN_POST_PROCESSOR monitor entry, which isActive
 * reports. While configuration is processed, static hooks record which config bean produced each
 * definition and which beans a config bean looked up; those maps drive the recursive destruction.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.aop.scope.ScopedProxyUtils;
import org.springframework.beans.BeanWithDefinition;
import org.springframework.beans.JrBeanFactoryData;
import org.springframework.beans.JrBeanProcessor;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodParameter;
import org.springframework.context.LifecycleProcessor;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationClassPostProcessor;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.type.StandardMethodMetadata;
import org.springframework.stereotype.Component;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class ConfigurationReloaderSpring3 extends ConfigurationReloaderSpring2 {

    /**
     * The monitor entry that is held while the ConfigurationClassPostProcessor is being run.
     */
    public static final String RUN_POST_PROCESSOR = ConfigurationReloaderSpring3.class.getName()+".RUN_POST_PROCESSOR";

    private final static Logger log = LoggerFactory.getLogger("Spring-Context");

    /**
     * This flag is static, so it is shared by every instance and thread. Once it is set to false,
     * nothing sets it back to true.
     */
    private static boolean beanValueMethodExists = true;

    public void prepareRunPostProcessor(final JrBeanReloader reloader, Map<String, BeanWithDefinition> allSingletons, Map<Class<?>, Map<String, BeanWithDefinition>> singletonsForClass, final JrDefaultListableBeanFactory bf) {
        // we need to remove all config beans to avoid having old bean instances used
        final Set<String> configBeanNames = new HashSet<String>();
        // Holds the config singletons grouped by class. They are reprocessed at the end, after the
        // beans they produced have been destroyed.
        final Map<Class<?>, Map<String, BeanWithDefinition>> configBeans = new HashMap<Class<?>, Map<String, BeanWithDefinition>>();
        reloader.processQueue(allSingletons, singletonsForClass, new JrBeanProcessor() {
            // A class that is not a factory is added to processLater and answers false. A factory
            // class has its names and singletons recorded and answers true.
            public boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletonsForClass, Set<Class<?>> processLater) {
                if (!isBeanFactory(klass, singletonsForClass)) {
                    // delay processing of regular beans
                    processLater.add(klass);
                    return false;
                }
                configBeanNames.addAll(singletonsForClass.keySet());
                configBeans.put(klass, singletonsForClass);
                return true;
            }

            // A class counts as a bean factory in three cases. It carries @Configuration, directly
            // or through meta-annotations. Or one of its bean names resolves @Configuration
            // through the factory. Or it is a @Component, by either of those two checks, that
            // declares at least one @Bean method. Only declared methods are inspected, so @Bean
            // methods inherited from a superclass do not count here.
            private boolean isBeanFactory(Class<?> cls, Map<String, BeanWithDefinition> singletonsForClass){
                if (hasAnnotation(cls, Configuration.class)) {
                    // regular config class
                    return true;
                }
                Collection<String> beanNames = singletonsForClass.keySet();
                if (existsBeanWithMatchingTypeAndAnnotation(beanNames, Configuration.class, reloader.getJrDefaultListableBeanFactory())) {
                    return true;
                }
                // otherwise only components declaring @Bean methods count
                if (!hasAnnotation(cls, Component.class) && !existsBeanWithMatchingTypeAndAnnotation(beanNames, Component.class, reloader.getJrDefaultListableBeanFactory())) {
                    return false;
                }

                Method[] methods = cls.getDeclaredMethods();
                for (Method m : methods) {
                    if (m.getAnnotation(Bean.class) != null) {
                        return true;
                    }
                }
                return false;
            }
        });

        CycleDetector cycleDetector = new CycleDetector();
        // A deep copy is needed because destroyBeansRecursively removes names from these value
        // sets in place. A shallow copy would share those sets and lose the entries.
        final Map<String, Set<String>> configBeanFactories = deepCopy(bf.getBeanFactoryData().getConfigBeanFactories());
        // A shallow copy is enough here: the values are strings, and destruction only removes keys
        // from the live map.
        final Map<String, String> configBeanToFactory = new HashMap<String, String>(bf.getBeanFactoryData().getConfigBeanToFactory());

        // The same cycleDetector instance is passed to every destroy call in this pass.
        for (String configBeanName : configBeanNames) {
            destroyConfigBeanFactoryRecursively(bf, configBeanName, cycleDetector);
        }

        // these data structures need to be re-populated after the @Configuration processing
        bf.getBeanFactoryData().getConfigBeanFactories().putAll(configBeanFactories);
        bf.getBeanFactoryData().getConfigBeanToFactory().putAll(configBeanToFactory);

        // re-process the config beans
        for (Map.Entry<Class<?>, Map<String, BeanWithDefinition>> entry : configBeans.entrySet()) {
            reloader.reprocess(entry.getValue(), entry.getKey());
        }
    }

     /**
      * Returns true as soon as one name resolves the annotation through the factory. Names without
      * a definition are skipped, and an empty collection gives false.
      */
     private static boolean existsBeanWithMatchingTypeAndAnnotation(Collection<String> beanNames, Class<? extends Annotation> annotation, JrDefaultListableBeanFactory bf) {
         for (String name : beanNames) {
             try {
                 if (bf.jrFindAnnotationOnBean(name, annotation) != null) {
                     return true;
                 }
             } catch (NoSuchBeanDefinitionException e) {
                 // continue
             }
         }
        return false;
    }

    /**
     * Each top-level query starts with a fresh visited set.
     */
    private static boolean hasAnnotation(Class<?> clazz, Class<? extends Annotation> ann) {
        return hasAnnotation(clazz, ann, new HashSet<Class<?>>());
    }

    private static boolean hasAnnotation(Class<?> clazz, Class<? extends Annotation> ann, Set<Class<?>> visited) {
        // the class has already been visited
		// this algorithm looks up annotations on super annotations, like @Configuration on @Component
		// but we still need to avoid infinite loop with circular references.
        if (!visited.add(clazz)) {
            return false;
        }
        // it is not feasible go through all the java. annotations
        if (clazz.getName().startsWith("java.")) {
            return false;
        }
        if (clazz.isAnnotationPresent(ann)) {
            return true;
        }
        for (Annotation a : clazz.getAnnotations()) {
            if (hasAnnotation(a.annotationType(), ann, visited)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs processConfigBeanDefinitions and then enhanceConfigurationClasses on the registered
     * ConfigurationClassPostProcessor against this factory. A missing processor definition is
     * ignored. Other exceptions are logged and not rethrown, so the reload continues. The monitor
     * entry is released in finally on every path.
     */
    public void runPostProcessor(final JrBeanReloader reloader, Map<String, BeanWithDefinition> allSingletons, JrDefaultListableBeanFactory bf) {
        StopWatch sw = log.createStopWatch("ConfigurationReloaderSpring3.runPostProcessor");

        // here we have beans in bean factory from the earlier reloaders
        // including @Configuration
        // now we run the ConfigurationClassPostProcessor to reload the @Configuration bean class
        try {
            MonitorUtil.enter(RUN_POST_PROCESSOR);
            if (bf.containsBean(AnnotationConfigUtils.CONFIGURATION_ANNOTATION_PROCESSOR_BEAN_NAME)) {
                ConfigurationClassPostProcessor configurationAnnotationProcessor =
                        (ConfigurationClassPostProcessor) bf.getBean(AnnotationConfigUtils.CONFIGURATION_ANNOTATION_PROCESSOR_BEAN_NAME);
                if (configurationAnnotationProcessor != null) {
                    log.info("Executing ConfigurationClassPostProcessor...");
                    configurationAnnotationProcessor.processConfigBeanDefinitions(bf);
                    log.info("ConfigurationClassPostProcessor->processConfigBeanDefinitions done");
                    // Enhancement works on the configuration class definitions that
                    // processConfigBeanDefinitions has just registered, so it must run second.
                    configurationAnnotationProcessor.enhanceConfigurationClasses(bf);
                    log.info("ConfigurationClassPostProcessor->enhanceConfigurationClasses done");

                    // look up the BeanFactoryPostProcessor bean names
                    bf.getBeanNamesForType(BeanFactoryPostProcessor.class, true, false);
                }
            }
        } catch (NoSuchBeanDefinitionException e) {
            // ignore
        } catch (Exception e) {
            log.error(e);
        } finally {
            sw.stop();
            MonitorUtil.exit(RUN_POST_PROCESSOR);
        }
    }

    /**
     * Copies the provided map together with its value sets.
     */
    private static <T> Map<String, Set<T>> deepCopy(Map<String, Set<T>> map) {
        Map<String, Set<T>> copy = new HashMap<String, Set<T>>();
        for (Map.Entry<String, Set<T>> entry : map.entrySet()) {
            copy.put(entry.getKey(), new HashSet<T>(entry.getValue()));
        }
        return copy;
    }

    /**
     * Reports whether the RUN_POST_PROCESSOR entry is currently held, which runPostProcessor does
     * for the whole of its run.
     */
    public static boolean isActive() {
        return MonitorUtil.isActive(RUN_POST_PROCESSOR);
    }

    /**
     * Publishes through the context that owns the factory, registered in it as the resolvable
     * dependency for ApplicationContext. The event is published only when a lifecycle processor exists.
     */
    public void lifecycleStart(JrDefaultListableBeanFactory bf) {
        LifecycleProcessor lp = (LifecycleProcessor) bf.jrGetLifecycleProcessor();
        if (lp != null) {
            // onRefresh runs first, so auto-start Lifecycle beans are already running when
            // listeners receive the refresh event.
            lp.onRefresh(); // starts up those beans that implement Lifecycle and are marked with "autoStartup flag"
            // this will broadcast the ContextRefreshedEvent
            AbstractApplicationContext aac = (AbstractApplicationContext) bf.resolveDependency(new DependencyDescriptor(new MethodParameter(
                ReflectionUtil.getDeclaredMethod(ApplicationContextAware.class, "setApplicationContext", new Class<?>[] {ApplicationContext.class}), 0), true), null);
            // aac was resolved through a required descriptor built from parameter 0 of
            // ApplicationContextAware.setApplicationContext. So a factory without a registered
            // ApplicationContext throws before this line rather than yielding null.
            aac.publishEvent(new ContextRefreshedEvent(aac));
        }
    }

    /**
     * Casts the registered processor to JrConfigurationClassPostProcessor and passes it the
     * changed names. A missing definition is ignored, and any other exception, including a failed
     * cast, is logged instead of thrown.
     */
    public void beansChanged(JrDefaultListableBeanFactory bf, Collection<String> names) {
        try {
            if (bf.containsBean(AnnotationConfigUtils.CONFIGURATION_ANNOTATION_PROCESSOR_BEAN_NAME)) {
                JrConfigurationClassPostProcessor configurationAnnotationProcessor =
                        (JrConfigurationClassPostProcessor) bf.getBean(AnnotationConfigUtils.CONFIGURATION_ANNOTATION_PROCESSOR_BEAN_NAME);
                if (configurationAnnotationProcessor != null) {
                    log.debug("Notifying ConfigurationClassPostProcessor, changed: " + names);
                    configurationAnnotationProcessor.beansChanged(names);
                }
            }
        } catch (NoSuchBeanDefinitionException e) {
            // ignore
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Factories other than JrDefaultListableBeanFactory get null and nothing is stored. Otherwise
     * the name set here is what registerConfigBeanDependency reads as the parent of each lookup.
     */
    public static String setCurrentConfigBean(ConfigurableBeanFactory bf, String name) {
        if (bf instanceof JrDefaultListableBeanFactory) {
            JrBeanFactoryData data = ((JrDefaultListableBeanFactory) bf).getBeanFactoryData();
            return data.setCurrentConfigBean(name);
        } else {
            return null;
        }
    }

    /**
     * Records that the current config bean depends on name. The dependencies map goes from a bean
     * name to the config beans that looked it up. Example: with current config bean appConfig and
     * name &dataSource, one leading & is stripped and dataSource maps to {appConfig}. Repeated
     * lookups collapse in the set, and nothing is recorded when no config bean is current.
     */
    public static void registerConfigBeanDependency(ConfigurableBeanFactory bf, String name) {
        if (name.startsWith("&")) {
            name = name.substring(1);
        }
        if (bf instanceof JrDefaultListableBeanFactory) {
            JrBeanFactoryData data = ((JrDefaultListableBeanFactory) bf).getBeanFactoryData();
            String parent = data.getCurrentConfigBean();
            if (parent != null) {
                Map<String, Set<String>> dependencies = data.getConfigBeanDependencies();
                Set<String> set = dependencies.get(name);
                if (set == null) {
                    set = new HashSet<String>();
                    dependencies.put(name, set);
                }
                set.add(parent);
            }
        }
    }

    /**
     * Only definitions that name a factory bean are recorded, and both directions are kept.
     * Example: a definition userService with factory bean appConfig adds appConfig ->
     * {userService} to configBeanFactories and userService -> appConfig to configBeanToFactory.
     */
    public static void beforeRegisterConfigBean(BeanDefinitionRegistry registry, String name, BeanDefinition def) {
        if (registry instanceof JrDefaultListableBeanFactory) {
            String parent = def.getFactoryBeanName();
            if (parent != null) {
                JrBeanFactoryData data = ((JrDefaultListableBeanFactory) registry).getBeanFactoryData();
                Map<String, Set<String>> factories = data.getConfigBeanFactories();
                Set<String> names = factories.get(parent);
                if (names == null) {
                    names = new HashSet<String>();
                    factories.put(parent, names);
                }
                names.add(name);
                data.getConfigBeanToFactory().put(name, parent);
            }
        }
    }

    /**
     * Destroys every bean that name produced, then drops name's entry. It iterates over a copy
     * because destroyBeansRecursively removes each produced name from this same set while the loop
     * runs.
     */
    private void destroyConfigBeanFactoryRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
        Map<String, Set<String>> factoryMap = bf.getBeanFactoryData().getConfigBeanFactories();
        Set<String> factories = factoryMap.get(name);
        if (factories != null) {
            for (String s : new HashSet<String>(factories)) {
                destroyBeansRecursively(bf, s, cycleDetector);
            }
        }

        factoryMap.remove(name);
    }

    /**
     * Unlinks name from its factory in both maps, so the factory's set no longer lists a destroyed
     * bean. It then notifies the config processor and delegates to the base destruction.
     */
    @Override
    protected boolean destroyBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
        String parent = bf.getBeanFactoryData().getConfigBeanToFactory().remove(name);
        if (parent != null) {
            Map<String, Set<String>> factories = bf.getBeanFactoryData().getConfigBeanFactories();
            Set<String> names = factories.get(parent);
            if (names != null) {
                names.remove(name);
            }
        }
        // The processor is notified once for each destroyed name.
        beansChanged(bf, Collections.<String>singleton(name));
        return super.destroyBeansRecursively(bf, name, cycleDetector);
    }

    /**
     * Destruction happens in three steps. First come the config beans recorded as depending on
     * name. Then come the base class's dependents. Last, for each of Spring's dependent beans of
     * name, come the beans that dependent produced as a factory.
     */
    @Override
    protected void destroyDependentBeansRecursively(JrDefaultListableBeanFactory bf, String name, CycleDetector cycleDetector) {
        JrBeanFactoryData data  = bf.getBeanFactoryData();
        Map<String, Set<String>> dependencies = data.getConfigBeanDependencies();
        Set<String> dependencySet = dependencies.get(name);
        if (dependencySet != null) {
            // Removes name from its own dependent set, so the loop below does not start destroying
            // the bean being handled.
            dependencySet.remove(name);
            for (String s : new HashSet<String>(dependencySet)) {
                destroyBeansRecursively(bf, s, cycleDetector);
            }
        }
        super.destroyDependentBeansRecursively(bf, name, cycleDetector);
        // Dependent beans are read after the base destruction has run.
        String[] dependents = bf.getDependentBeans(name);
        for (String dependent : dependents) {
            destroyConfigBeanFactoryRecursively(bf, dependent, cycleDetector);
        }
    }

    public void checkForRemovedBeanConfiguration(JrDefaultListableBeanFactory bf, String beanName, RootBeanDefinition bd) {
        // here we need to destroy the beans manually, otherwise
        // the outdated definition will create a new bean with the old name
        // also, we need to deregister the bean definition
        if (hasSourceMethodBeanNameChanged(beanName, bd)) {
            JrBeanReloader.jrDestroySingleton(bf, beanName);
            bf.jrRemoveBeanDefinition(beanName);
        }
    }

    private List<String> getBeanNames(Method orig) {
        try {
            String methodName = orig.getName();
            Class<?>[] parameterTypes = orig.getParameterTypes();
            Class<?> declaringClass = orig.getDeclaringClass();
            List<String> beanNames = new ArrayList<String>();
            loop: while (declaringClass != Object.class && declaringClass != null) {
                Method m = ReflectionUtil.getDeclaredMethod(declaringClass, methodName, parameterTypes);
                // The superclass is taken before the checks, so each continue moves one level up.
                declaringClass = declaringClass.getSuperclass();
                if (m == null) {
                    continue loop; 
                }
                Bean beanAnnotation = m.getAnnotation(Bean.class);
                if (beanAnnotation == null) {
                    continue loop;
                }

                List<String> names = new ArrayList<String>(getBeanNames(beanAnnotation));
                // A @Bean that declares no names is named after its method.
                if (names.isEmpty()) {
                    names.add(methodName);
                }
                Scope scope = m.getAnnotation(Scope.class);
                if (scope != null) {
                    ScopedProxyMode proxyMode = scope.proxyMode();
                    // Example: @Bean @Scope(proxyMode = TARGET_CLASS) on method cache yields
                    // [cache, scopedTarget.cache], since the scoped target bean name is added
                    // beside the proxy name.
                    if (proxyMode != ScopedProxyMode.NO && proxyMode != ScopedProxyMode.DEFAULT) {
                        List<String> targetBeanNames = new ArrayList<>();
                        for (String name : names) {
                            targetBeanNames.add(ScopedProxyUtils.getTargetBeanName(name));
                        }
                        names.addAll(targetBeanNames);
                    }
                }
                beanNames.addAll(names);
            }
            return beanNames;
        } catch (Exception e) {
            log.warn("Something went wrong on bean name lookup: '" + orig + "'", e);
        }
        return Collections.emptyList();
    }

    /**
     * Concatenates name() and value() without removing duplicates. Callers only test membership.
     */
    private List<String> getBeanNames(Bean beanAnnotation) throws Exception {
        List<String> names = new ArrayList<String>();
        String[] value = beanAnnotation.name();
        if (value != null) {
            names.addAll(Arrays.asList(value));
        }
        // @Bean.value may be missing in some Spring versions
        // the lookup is not performed again if it has failed once
        if (beanValueMethodExists) {
            try {
                value = beanAnnotation.value();
                if (value != null) {
                    names.addAll(Arrays.asList(value));
                }
            } catch (NoSuchMethodError e) {
                beanValueMethodExists = false;
            }
        }
        return names;
    }

    private boolean isBeanConfigMethod(Method m) {
        return m != null && m.getAnnotation(Bean.class) != null;
    }

    private boolean hasSourceMethodBeanNameChanged(String beanName, RootBeanDefinition bd) {
        Method sourceMethod = getSourceMethod(bd);
        if (sourceMethod == null) {
            return false;
        }
        if (!isBeanConfigMethod(sourceMethod)) {
            return false;
        }
        return !getBeanNames(sourceMethod).contains(beanName);
    }

    /**
     * Prefers the factory method resolved at creation. Otherwise it uses the method behind a
     * StandardMethodMetadata source. Any other source, including null, gives null.
     */
    private Method getSourceMethod(RootBeanDefinition bd) {
        Method factoryMethod = bd.getResolvedFactoryMethod();
        if (factoryMethod != null) {
            return factoryMethod;
        }
        // fall back to the introspected method of the definition source
        Object source = bd.getSource();
        if (source instanceof StandardMethodMetadata) {
            return ((StandardMethodMetadata) source).getIntrospectedMethod();
        }
        return null;
    }

}
