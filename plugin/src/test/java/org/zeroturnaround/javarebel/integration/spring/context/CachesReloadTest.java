/*
 * Checks that caches built from a class's annotations are dropped when that class reloads. One
 * test compiles a cached, component-scanned service, then changes its cache name and adds a
 * @Resource dependency, and expects both changes after a reload request. The other fills a
 * springmodules loader's per-class map and sends a reload event for one class.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.objenesis.ObjenesisStd;
import org.springmodules.validation.bean.conf.loader.annotation.AnnotationBeanValidationConfigurationLoader;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.springframework.aop.framework.Advised;
import org.springframework.cache.interceptor.CacheOperation;
import org.springframework.cache.interceptor.CacheOperationSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class CachesReloadTest extends ReloadTestSupport {

  private static String service(String cacheName, String resource) {
    return "package reload.caches; @org.springframework.stereotype.Component"
        + " public class Service implements java.util.function.Function<String, String> {"
        + " public Object dep; " + resource + " public void setDep(Object dep) { this.dep = dep; }"
        + " @org.springframework.cache.annotation.Cacheable(\"" + cacheName + "\") public String apply(String key) { return key; } }";
  }

  @Test
  public void dropsCachesOfChangedClasses() throws Exception {
    compile("reload.caches.Service", service("first", ""));
    compile("reload.caches.AppConfig", "package reload.caches; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.ComponentScan @org.springframework.cache.annotation.EnableCaching"
        + " public class AppConfig { @org.springframework.context.annotation.Bean public Object dep() { return \"dep\"; }"
        + " @org.springframework.context.annotation.Bean public org.springframework.cache.CacheManager cacheManager() {"
        + " return new org.springframework.cache.concurrent.ConcurrentMapCacheManager(); } }");
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Class.forName("reload.caches.AppConfig"));
    request();
    // The service sits behind a caching proxy, so its target is unwrapped through Advised before
    // dep is read. No annotation asks for dep to be injected yet, so it is still null.
    assertNull(field(((Advised) ctx.getBean("service")).getTargetSource().getTarget(), "dep"));

    compile("reload.caches.Service", service("second", "@javax.annotation.Resource(name = \"dep\")"));
    request();
    // After the change, the same bean name yields a target whose dep was injected from the dep
    // @Bean.
    assertEquals("dep", field(((Advised) ctx.getBean("service")).getTargetSource().getTarget(), "dep"));
    Class<?> serviceClass = Class.forName("reload.caches.Service");
    CacheOperationSource operations = ctx.getBean(CacheOperationSource.class);
    Collection<CacheOperation> ops = operations.getCacheOperations(serviceClass.getMethod("apply", String.class), serviceClass);
    // The cache operation for apply on the reloaded class must name the second cache; a lookup
    // cached at start-up would still say first.
    assertEquals(Collections.singleton("second"), ops.iterator().next().getCacheNames());
    ctx.close();
  }

  public static class Validated {
  }

  /** springmodules 0.8 predates Spring 5: its loader is made without its constructor here. */
  @Test
  public void springModulesValidationRebuildsConfigurationOfChangedClasses() throws Exception {
    Object loader = new ObjenesisStd().newInstance(AnnotationBeanValidationConfigurationLoader.class);
    Map<Class<?>, Object> configurationByClass = new HashMap<Class<?>, Object>();
    configurationByClass.put(Validated.class, "configuration");
    configurationByClass.put(String.class, "configuration");
    Field field = AnnotationBeanValidationConfigurationLoader.class.getDeclaredField("configurationByClass");
    field.setAccessible(true);
    // The test map replaces the loader's own field, so the assertion inspects the very map that
    // the loader clears.
    field.set(loader, configurationByClass);
    ((ClassEventListener) loader).onClassEvent(ClassEventListener.EVENT_RELOADED, Validated.class);
    // Only the reloaded class's entry is removed; String.class, which was not reloaded, keeps its
    // configuration.
    assertEquals(Collections.singleton(String.class), configurationByClass.keySet());
  }
}
