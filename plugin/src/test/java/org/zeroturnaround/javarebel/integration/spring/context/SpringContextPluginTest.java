/*
 * Checks that Spring types are patched when loaded: contexts get a JrDefaultListableBeanFactory
 * with a reloader, PropertySourcesPlaceholderConfigurer gains two interfaces, and the holder has a
 * ConfigurationReloaderSpring3. It also checks that no reload runs inside refresh or close. While
 * probing is set, Probe fires a class event and a request from its init and destroy callbacks,
 * then records in phases whether each request reloaded.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.ConfigurationReloaderHolder;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.JrGenericApplicationContext;
import org.springframework.beans.JrReloadablePropertiesLoader;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ConfigurationReloaderSpring3;

public class SpringContextPluginTest extends ReloadTestSupport {

  static final List<String> phases = new ArrayList<String>();
  /**
   * Gates Probe so its callbacks act only in the windows the test opens around refresh and close.
   */
  static volatile boolean probing;

  public static class Probe implements InitializingBean, DisposableBean {
    public void afterPropertiesSet() throws Exception {
      probe("refresh");
    }

    public void destroy() throws Exception {
      probe("close");
    }

    private void probe(String phase) throws InterruptedException {
      if (probing) {
        ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, Probe.class);
        // reloadRuns blocks for the check interval plus 100 ms, so each probe slows the callback
        // it runs in.
        phases.add(phase + (reloadRuns() ? " reloaded" : " no reload"));
      }
    }
  }

  @Test
  public void registersAndAppliesItsProcessors() {
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    assertTrue(ctx instanceof JrGenericApplicationContext);
    assertNotNull(((JrDefaultListableBeanFactory) ctx.getBeanFactory()).getReloader());
    Object configurer = new PropertySourcesPlaceholderConfigurer();
    assertTrue("first processor", configurer instanceof JrReloadablePropertiesLoader);
    assertTrue("second processor", configurer instanceof JrBeanFactoryPostProcessor);
    assertEquals(ConfigurationReloaderSpring3.class, ConfigurationReloaderHolder.getInstance().getClass());
    // A factory built directly rather than by a context has no reloader. Refreshing and closing a
    // context over it, with a placeholder configurer, must still work.
    DefaultListableBeanFactory plainFactory = new DefaultListableBeanFactory();
    assertNull(((JrDefaultListableBeanFactory) plainFactory).getReloader());
    GenericApplicationContext plain = new GenericApplicationContext(plainFactory);
    plain.registerBean(PropertySourcesPlaceholderConfigurer.class);
    plain.refresh();
    plain.close();
  }

  @Test
  public void reloadsOnlyBetweenRefreshAndClose() throws Exception {
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    ctx.register(Probe.class);
    probing = true;
    ctx.refresh();
    probing = false;
    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, Probe.class);
    // Outside refresh and close the same class event does reload, which shows the "no reload"
    // results come from the phase and not the event.
    assertTrue(reloadRuns());
    probing = true;
    ctx.close();
    assertEquals("[refresh no reload, close no reload]", phases.toString());
  }
}
