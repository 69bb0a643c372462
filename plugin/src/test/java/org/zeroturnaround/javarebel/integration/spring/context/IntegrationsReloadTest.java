/*
 * Checks how reloads work with Spring integrations: scheduled methods, JMX export, RMI exporters
 * and method validation. It also checks a helper that unwraps a class-file transformer wrapper.
 * Tests compile classes at run time, into the class directory or a separate folder. They then fire
 * class events or requests and inspect the running context, the RMI registry or the platform MBean
 * server.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.TreeSet;

import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.rmi.RmiServiceExporter;
import org.springframework.validation.annotation.Validated;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.spring.context.cbp.instrument.Wildfly13ClassTransformerHelper;
import org.zeroturnaround.javarebel.spring.JrBeanPostProcessor;

public class IntegrationsReloadTest extends ReloadTestSupport {

  @Test
  public void scheduledRunsReloadAndOnlyTheNewBeanRuns() throws Exception {
    // Each run records the version tag plus the identity hash of the running instance. A record
    // therefore tells both which code ran and on which bean object.
    String ticker = "package reload.sched; @org.springframework.stereotype.Component public class Ticker {"
        + " public static final java.util.List<String> RUNS = new java.util.concurrent.CopyOnWriteArrayList<String>();"
        + " @org.springframework.scheduling.annotation.Scheduled(fixedRate = 50) public void tick() {"
        + " RUNS.add(\"%s@\" + System.identityHashCode(this)); } }";
    compile("reload.sched.Ticker", String.format(ticker, "v1"));
    // task:annotation-driven turns on @Scheduled processing for the scanned Ticker.
    write("reload/sched/ctx.xml", xml("<context:component-scan base-package=\"reload.sched\"/><task:annotation-driven/>"));
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("reload/sched/ctx.xml");
    @SuppressWarnings("unchecked")
    List<String> runs = (List<String>) Class.forName("reload.sched.Ticker").getField("RUNS").get(null);
    Thread.sleep(500);
    // Unlike the other tests, no request() follows the change; the test only sleeps before
    // checking.
    compile("reload.sched.Ticker", String.format(ticker, "v2"));
    Thread.sleep(1500);
    // Built from the bean the context returns now, so it names the instance that should still be
    // scheduled.
    String current = "v2@" + System.identityHashCode(ctx.getBean("ticker"));
    runs.clear();
    Thread.sleep(300);
    // Clearing, then sleeping 300 ms at fixedRate 50, allows about six runs. The TreeSet collapses
    // repeats, so the string equals exactly one entry only if every run came from v2 on the
    // current bean; an old instance adds a second entry and no runs gives "[]".
    assertEquals("[" + current + "]", new TreeSet<String>(runs).toString());
    ctx.close();
  }

  @Test
  public void exportsMBeansFoundByAReload() throws Exception {
    compile("reload.jmx.AppConfig", "package reload.jmx; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.ComponentScan @org.springframework.context.annotation.EnableMBeanExport"
        + " public class AppConfig {}");
    compile("reload.jmx.Old", "package reload.jmx; @org.springframework.stereotype.Component"
        + " @org.springframework.jmx.export.annotation.ManagedResource(objectName = \"reload:name=old\") public class Old {}");
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Class.forName("reload.jmx.AppConfig"));
    request();
    compile("reload.jmx.Added", "package reload.jmx; @org.springframework.stereotype.Component"
        + " @org.springframework.jmx.export.annotation.ManagedResource(objectName = \"reload:name=added\") public class Added {}");
    request();
    // Added appears only through the reload, and Old must stay registered alongside it.
    assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("reload:name=added")));
    assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("reload:name=old")));
    ctx.close();
  }

  /**
   * During a bean-definition reload it destroys the RmiServiceExporter, which unbinds the service;
   * the test then expects the name to be bound again after the reload.
   */
  public static class RmiProbe implements JrBeanFactoryPostProcessor {
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) {
      if (JrBeanReloader.isReloadingBeanDefinitions()) {
        try {
          factory.getBean(RmiServiceExporter.class).destroy();
        } catch (Exception e) {
          // Wrapped because postProcessBeanFactory declares no checked exceptions.
          throw new IllegalStateException(e);
        }
      }
    }
  }

  @Test
  public void keepsRmiExportersWhileDefinitionsReload() throws Exception {
    // Binding port 0 asks the OS for a free port; the socket is closed at once so the exporter's
    // registry can bind that port.
    final int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    ctx.registerBean(RmiProbe.class);
    // Exports a no-op Runnable as probe on a registry at the chosen port.
    ctx.registerBean(RmiServiceExporter.class, bd -> bd.getPropertyValues().add("serviceName", "probe")
        .add("service", (Runnable) () -> { }).add("serviceInterface", Runnable.class).add("registryPort", port));
    ctx.refresh();
    // Marks RmiProbe as reloaded, so the next request reloads definitions and runs the probe with
    // isReloadingBeanDefinitions() true.
    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, RmiProbe.class);
    request();
    // lookup throws NotBoundException when probe is missing, so reaching the assertion already
    // shows the name was bound again.
    assertNotNull(LocateRegistry.getRegistry("localhost", port).lookup("probe"));
    ctx.close();
  }

  @Validated
  public static class ValidatedProbe {
  }

  @Test
  public void patchesMethodValidationAndUnwrapsJBossTransformers() throws Exception {
    // 5.3 inherits postProcessAfterInitialization, so the class is left as it is; a version that
    // declares it gets the interface with its methods.
    assertFalse(new MethodValidationPostProcessor() instanceof JrBeanPostProcessor);
    final String validation = MethodValidationPostProcessor.class.getName();
    File declaring = new File("target/declaring-validation");
    // Compiled into a separate folder, not the class directory, so the
    // MethodValidationPostProcessor on the main class path stays as it is. Its advisor matches
    // @Validated classes with an interceptor that just proceeds.
    compile(declaring, validation, "package org.springframework.validation.beanvalidation;"
        + " public class MethodValidationPostProcessor extends org.springframework.aop.framework.AbstractAdvisingBeanPostProcessor {"
        + " public MethodValidationPostProcessor() { advisor = new org.springframework.aop.support.DefaultPointcutAdvisor("
        + " new org.springframework.aop.support.annotation.AnnotationMatchingPointcut(org.springframework.validation.annotation.Validated.class),"
        + " (org.aopalliance.intercept.MethodInterceptor) i -> i.proceed()); }"
        + " public Object postProcessAfterInitialization(Object bean, String name) { isEligible(bean, name); return bean; } }");
    // Child-first only for that one name: findClass reads the compiled class from the folder,
    // while every other name goes to the parent; parent-first loading would return the already
    // loaded version.
    ClassLoader loader = new URLClassLoader(new URL[] {declaring.toURI().toURL()}, getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return name.equals(validation) ? findClass(name) : super.loadClass(name, resolve);
      }
    };
    // The cast succeeds only if the declaring version was given JrBeanPostProcessor when loaded.
    JrBeanPostProcessor processor = (JrBeanPostProcessor) loader.loadClass(validation).getConstructor().newInstance();
    assertTrue(processor.jrIsEligible(ValidatedProbe.class, new ValidatedProbe(), "probe"));
    assertFalse(processor.jrIsEligible(Object.class, new Object(), "plain"));
    // After the reset, each postProcessAfterInitialization call runs isEligible. jrWasEligible
    // then reports that call's result: false for a plain Object, true for ValidatedProbe.
    processor.jrReset();
    ((BeanPostProcessor) processor).postProcessAfterInitialization(new Object(), "plain");
    assertFalse(processor.jrWasEligible());
    ((BeanPostProcessor) processor).postProcessAfterInitialization(new ValidatedProbe(), "probe");
    assertTrue(processor.jrWasEligible());
    // Compiles a class under the JBoss Modules name holding a private transformer field. The
    // helper must return that field for a wrapper and return any other object unchanged.
    compile("org.jboss.modules.JLIClassTransformer", "package org.jboss.modules; public class JLIClassTransformer {"
        + " private final Object transformer; public JLIClassTransformer(Object t) { transformer = t; } }");
    Object inner = new Object();
    Object wrapped = Class.forName("org.jboss.modules.JLIClassTransformer").getConstructor(Object.class).newInstance(inner);
    assertSame(inner, Wildfly13ClassTransformerHelper.getDelegatingClassFileTransformer(wrapped));
    assertSame(inner, Wildfly13ClassTransformerHelper.getDelegatingClassFileTransformer(inner));
  }
}
