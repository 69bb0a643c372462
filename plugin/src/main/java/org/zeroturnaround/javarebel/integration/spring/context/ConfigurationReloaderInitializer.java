/*
 * Picks the context reloader once at start-up and stores it in ConfigurationReloaderHolder. It
 * uses Javassist, through the plugin's class loader, to check whether AbstractApplicationContext
 * declares findAnnotationOnBean. If the method is absent it installs the Spring 2 reloader;
 * otherwise it installs the Spring 3 reloader. If the probe throws, the error is logged and the
 * Spring 3 reloader is installed.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import org.springframework.beans.ConfigurationReloaderHolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ConfigurationReloaderSpring2;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ConfigurationReloaderSpring3;
import org.zeroturnaround.javarebel.integration.support.RestrictedLoaderClassPath;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConfigurationReloaderInitializer {

    public static void initConfigurationReloader() {
        try {
            ClassPool cp = new ClassPool();
            cp.appendClassPath(new RestrictedLoaderClassPath(ConfigurationReloaderInitializer.class.getClassLoader()));
            if(!isAtLeastSpring3(cp)){
                ConfigurationReloaderHolder.setInstance(new ConfigurationReloaderSpring2());
                return;
            }
        } catch (Throwable e) {
            LoggerFactory.getLogger("Spring-Context").error(e);
        }
        ConfigurationReloaderHolder.setInstance(new ConfigurationReloaderSpring3());
    }

    /**
     * A declared findAnnotationOnBean on AbstractApplicationContext is the marker for Spring 3 or
     * later.
     */
    private static boolean isAtLeastSpring3(ClassPool cp) {
        return JavassistUtil.hasDeclaredMethod(cp, "org.springframework.context.support.AbstractApplicationContext", "findAnnotationOnBean");
    }
}
