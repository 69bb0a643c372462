package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;

import org.junit.Test;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.instrument.Wildfly13ClassTransformerHelper;
import org.zeroturnaround.javarebel.spring.JrBeanPostProcessor;

public class IntegrationsReloadTest extends ReloadTestSupport {

  public static class RmiProbe implements JrBeanFactoryPostProcessor {
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) {
      if (JrBeanReloader.isReloadingBeanDefinitions()) {
        try {
          factory.getBean(RmiServiceExporter.class).destroy();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  @Test
  public void keepsRmiExportersWhileDefinitionsReload() throws Exception {
    final int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    ctx.registerBean(RmiProbe.class);
    ctx.registerBean(RmiServiceExporter.class, bd -> bd.getPropertyValues().add("serviceName", "probe")
        .add("service", (Runnable) () -> { }).add("serviceInterface", Runnable.class).add("registryPort", port));
    ctx.refresh();
    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, RmiProbe.class);
    request();
    assertNotNull(LocateRegistry.getRegistry("localhost", port).lookup("probe"));
    ctx.close();
  }

  @Test
  public void patchesMethodValidationAndUnwrapsJBossTransformers() throws Exception {
    assertTrue(new MethodValidationPostProcessor() instanceof JrBeanPostProcessor);
    compile("org.jboss.modules.JLIClassTransformer", "package org.jboss.modules; public class JLIClassTransformer {"
        + " private final Object transformer; public JLIClassTransformer(Object t) { transformer = t; } }");
    Object inner = new Object();
    Object wrapped = Class.forName("org.jboss.modules.JLIClassTransformer").getConstructor(Object.class).newInstance(inner);
    assertSame(inner, Wildfly13ClassTransformerHelper.getDelegatingClassFileTransformer(wrapped));
    assertSame(inner, Wildfly13ClassTransformerHelper.getDelegatingClassFileTransformer(inner));
  }
}
