/*
 * Records component scans, annotation scans and repository scans on the bean factory's shared data
 * while Spring builds the context. Each scan is wrapped in a scanner object and added to
 * JrBeanFactoryData. All three register methods return early while bean definitions are being
 * reloaded, so running the scans again during a reload adds no second scanner. Registries that are
 * not a JrDefaultListableBeanFactory are skipped without a message. enterScanner and exitScanner
 * bracket a scan, so JrScannerManager can attribute the scanned classes to the factory's scanned
 * class manager.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrDefaultListableBeanFactoryUtil;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.core.JrScannerManager;
import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.spring.SpringPluginConfiguration;

public class AnnotationBeanDefinitionManager {

    private static final Logger log =
        LoggerFactory.getLogger("Spring");

    /**
     * This is the XML path. The factory comes from the parser context, and a null result means
     * nothing is recorded.
     */
    public static void registerComponentScanner(JrBeanDefinitionParser beanDefinitionParser, Element element,
                                                ParserContext parserContext) {
            // Only the XML path checks this flag. The annotation and repository registrations
            // below do not check it.
            if (!SpringPluginConfiguration.RESCAN_COMPONENTS) {
                log.info("Component rescanning is disabled. Skipping ComponentScanner registration.");
                return;
            }
    
            if (JrBeanReloader.isReloadingBeanDefinitions()) {
                // on reload-definitions we ignore this registration
                return;
            }
            // The stopwatch is stopped in finally, so its timing is closed even when the lookup or
            // addComponentScanner throws.
            StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager#registerComponentScan#xml");
            try {
                JrDefaultListableBeanFactory beanFactory = JrDefaultListableBeanFactoryUtil.getBeanFactory(parserContext);
                if (beanFactory != null) {
                    beanFactory.getBeanFactoryData().addComponentScanner(new ComponentScannerXml(beanDefinitionParser,
                        element, parserContext));
                }
            } finally {
                sw.stop();
            }
    }

    /**
     * This is the annotation path. The parser and spec arrive untyped and are handed to
     * ComponentScannerAnnotation as they are, together with the declaring class name.
     */
    public static void registerComponentScan(Object parser, Object spec, String declaringClass,
                                             BeanDefinitionRegistry registry) {
        if (JrBeanReloader.isReloadingBeanDefinitions()) {
            // on reload-definitions we ignore this registration
            return;
        }

        if (registry instanceof JrDefaultListableBeanFactory) {
            StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager#registerComponentScan#annotation");
            try {
                JrDefaultListableBeanFactory beanFactory = (JrDefaultListableBeanFactory) registry;
                beanFactory.getBeanFactoryData().addComponentScanner(
                    new ComponentScannerAnnotation(parser, spec, declaringClass));
            } finally {
                sw.stop();
            }
        }
    }

    /**
     * This is the repository path. It keeps the delegate, the extension, the registry and the
     * extra registrar, so the repository scan can be rebuilt from the same inputs.
     */
    public static void registerRepositoryScan(JrRepositoryConfigurationDelegate repositoryConfigurationDelegate,
            Object repositoryConfigurationExtension, BeanDefinitionRegistry registry, Object additionalBeanDefinitionRegistrar) {
        if (JrBeanReloader.isReloadingBeanDefinitions()) {
            // on reload-definitions we ignore this registration
            return;
        }
        if (registry instanceof JrDefaultListableBeanFactory) {
            StopWatch sw = log.createStopWatch("AnnotationBeanDefinitionManager#registerComponentScan#repository");
            try {
                JrDefaultListableBeanFactory beanFactory = (JrDefaultListableBeanFactory) registry;
                beanFactory.getBeanFactoryData().addComponentScanner(
                    new RepositoryComponentScanner(repositoryConfigurationDelegate, repositoryConfigurationExtension, registry,
                        additionalBeanDefinitionRegistrar));
            } finally {
                sw.stop();
            }
        }
    }


    /**
     * Overload for XML parsing. If the context yields no Jr factory, the instanceof test in the
     * other overload fails and no tracking starts.
     */
    public static void enterScanner(ParserContext parserContext) {
        enterScanner(JrDefaultListableBeanFactoryUtil.getBeanFactory(parserContext));
    }

    /*
     * Starts tracking scanned classes with the scanned class manager of the
     * given registry's bean factory.
     */
    public static void enterScanner(BeanDefinitionRegistry registry) {
        if (registry instanceof JrDefaultListableBeanFactory) {
            JrDefaultListableBeanFactory bf = (JrDefaultListableBeanFactory) registry;
            JrScannerManager.enterScanner(bf.getBeanFactoryData().getScannedClassManager());
        }
    }

    /**
     * Closes the tracking opened by enterScanner. It takes no registry, because JrScannerManager
     * keeps the current scanner itself.
     */
    public static void exitScanner() {
        JrScannerManager.exitScanner();
    }
}
