/*
 * Base context reloader for Spring 2. It logs its own class name when created. On reload it spares
 * singletons that implement Lifecycle from destruction and allows every other singleton to be
 * destroyed.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.JrContextReloader;
import org.springframework.context.Lifecycle;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ConfigurationReloaderSpring2 extends JrContextReloader{
    private final static Logger LOG = LoggerFactory.getInstance().productPrefix("Spring-Context");

    public ConfigurationReloaderSpring2() {
        LOG.info("Initialized context reloader: {}", getClass().getName());
    }

    @Override
    protected boolean shouldDestroySingleton(Object bean) {
        return !Lifecycle.class.isInstance(bean);
    }
}
