/*
 * Checks rules of the bean factory reloader. Factory post-processors and registered repository
 * scans run again on reload, and classes a processor defers stay queued for the next pass.
 * Recursive destruction stops on dependency cycles and keeps lifecycle beans. calls is appended by
 * PostProcessor, the repository delegate and nobody else, so its order shows the order of the
 * reload steps.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.BeanWithDefinition;
import org.springframework.beans.JrBeanFactoryPostProcessor;
import org.springframework.beans.JrBeanProcessor;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.context.support.GenericApplicationContext;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ConfigurationReloaderSpring2;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrRepositoryConfigurationDelegate;

public class ReloadRulesTest extends ReloadTestSupport {

  /**
   * Synchronized and static so nested helpers and anonymous delegates can append; it is never
   * cleared, and only the first test writes to it.
   */
  static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

  public static class Support extends ApplicationObjectSupport {
  }

  /**
   * Records every run; during a definition reload it also hands Support a new context.
   * ApplicationObjectSupport throws when given a different context once it holds one, so reaching
   * "new context" shows the reload left Support without its old context.
   */
  public static class PostProcessor implements JrBeanFactoryPostProcessor {
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) {
      calls.add("post-processor");
      if (JrBeanReloader.isReloadingBeanDefinitions()) {
        factory.getBean(Support.class).setApplicationContext(new GenericApplicationContext());
        calls.add("new context");
      }
    }
  }

  @Test
  public void reRunsPostProcessorsAndRepositoryScans() throws Exception {
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(PostProcessor.class, Support.class);
    // Registers a repository scan with extension "ext" on this context's factory; the delegate
    // only logs the call.
    AnnotationBeanDefinitionManager.registerRepositoryScan(new JrRepositoryConfigurationDelegate() {
      public void registerRepositoriesIn(BeanDefinitionRegistry registry, Object extension) {
        calls.add("repositories " + extension);
      }
    }, "ext", (BeanDefinitionRegistry) ctx.getBeanFactory(), null);
    ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, Support.class);
    request();
    // Trace: the first "post-processor" comes from the initial refresh. The reload then runs the
    // repository scan before the post-processor, which sees isReloadingBeanDefinitions() true and
    // adds "new context".
    assertEquals("[post-processor, repositories ext, post-processor, new context]", calls.toString());
    ctx.close();
  }

  @Test
  public void processQueueKeepsDeferredClasses() {
    // A new, unrefreshed context is enough to reach the reloader and its queue.
    JrBeanReloader reloader = ((JrDefaultListableBeanFactory) new GenericApplicationContext().getBeanFactory()).getReloader();
    reloader.onClassEvent(ClassEventListener.EVENT_RELOADED, String.class);
    reloader.onClassEvent(ClassEventListener.EVENT_RELOADED, Integer.class);
    final List<Class<?>> seen = new ArrayList<Class<?>>();
    // Records each class it gets; String is put into processLater with false returned, while every
    // other class returns true.
    JrBeanProcessor deferStrings = new JrBeanProcessor() {
      public boolean reprocess(Class<?> klass, Map<String, BeanWithDefinition> singletons, Set<Class<?>> processLater) {
        seen.add(klass);
        if (klass == String.class) {
          processLater.add(klass);
          return false;
        }
        return true;
      }
    };
    Map<String, BeanWithDefinition> none = Collections.emptyMap();
    Map<Class<?>, Map<String, BeanWithDefinition>> noneForClass = Collections.emptyMap();
    reloader.processQueue(none, noneForClass, deferStrings);
    reloader.processQueue(none, noneForClass, deferStrings);
    // The first pass sees both queued classes, which subList skips as two entries in any order.
    // The second pass sees only String, so deferred classes stay queued and processed ones are
    // dropped.
    assertEquals(Collections.<Class<?>>singletonList(String.class), seen.subList(2, seen.size()));
  }

  @Test
  public void destroyWalkEndsOnCyclesAndKeepsLifecycleBeans() {
    GenericApplicationContext ctx = new GenericApplicationContext();
    ctx.registerBeanDefinition("a", new RootBeanDefinition(StringBuilder.class));
    ctx.registerBeanDefinition("b", new RootBeanDefinition(StringBuilder.class));
    ctx.registerBeanDefinition("lifecycle", new RootBeanDefinition(ConfigurationReloadTest.Lifecycle.class));
    ctx.refresh();
    JrDefaultListableBeanFactory bf = (JrDefaultListableBeanFactory) ctx.getBeanFactory();
    // registerDependentBean(bean, dependent): a and b each depend on the other, forming a cycle,
    // and lifecycle depends on a.
    bf.registerDependentBean("a", "b");
    bf.registerDependentBean("b", "a");
    bf.registerDependentBean("a", "lifecycle");
    // An anonymous subclass with an instance initializer calls destroyBeansRecursively and creates
    // a CycleDetector from inside the reloader type.
    new ConfigurationReloaderSpring2() {
      {
        CycleDetector cycleDetector = new CycleDetector();
        assertTrue(destroyBeansRecursively(bf, "a", cycleDetector));
        // Same detector, so a is already visited and the walk returns false instead of destroying
        // again.
        assertFalse("each name once", destroyBeansRecursively(bf, "a", cycleDetector));
      }
    };
    assertFalse(bf.containsSingleton("a"));
    assertFalse(bf.containsSingleton("b"));
    // lifecycle depends on a, yet it is neither destroyed nor stopped.
    assertTrue(ctx.getBean("lifecycle", ConfigurationReloadTest.Lifecycle.class).isRunning());
  }
}
