/*
 * Checks that recompiling or adding @Configuration classes while a context runs changes that
 * context at the next request. Each test compiles source strings into the class directory, builds
 * a context, changes the classes and calls request(), which waits out the check interval and fires
 * one request. Only then does it assert on beans. The Lifecycle and Refreshes helpers count starts
 * and refresh events, so a test can tell beans kept across a reload from beans built again. TICKS
 * is static state that scheduled code compiled at run time increments through its fully qualified
 * name.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConfigurationReloadTest extends ReloadTestSupport {

  private static String config(String value, String numberName) {
    return "package reload.javaconfig; import org.springframework.context.annotation.*;"
        + " @Configuration @ComponentScan public class AppConfig {"
        + " @Bean public String greeting() { return \"" + value + "\"; }"
        + " @Bean" + numberName + " public Integer number() { return 1; }"
        + " @Bean public String shout() { return \"n=\" + number(); } }";
  }

  /**
   * Auto-started SmartLifecycle bean; starts counts start() calls and running tells whether the
   * context still treats it as started. ReloadRulesTest also uses it.
   */
  public static class Lifecycle implements SmartLifecycle {
    int starts;
    boolean running;

    public void start() {
      starts++;
      running = true;
    }

    public void stop() {
      running = false;
    }

    public boolean isRunning() {
      return running;
    }
  }

  /**
   * Counts ContextRefreshedEvent deliveries, so a test can check how many refreshes a reload
   * causes.
   */
  public static class Refreshes implements org.springframework.context.ApplicationListener<ContextRefreshedEvent> {
    int count;

    public void onApplicationEvent(ContextRefreshedEvent event) {
      count++;
    }
  }

  @Test
  public void reloadsConfigurationClasses() throws Exception {
    // AppConfig must be compiled before Class.forName can load it. Consumer lies in the same
    // package, so AppConfig's @ComponentScan finds it and injects greeting into its public field.
    compile("reload.javaconfig.AppConfig", config("v1", ""));
    compile("reload.javaconfig.Consumer", "package reload.javaconfig; @org.springframework.stereotype.Component"
        + " public class Consumer { @org.springframework.beans.factory.annotation.Autowired public String greeting; }");
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    ctx.register(Class.forName("reload.javaconfig.AppConfig"), Lifecycle.class, Refreshes.class);
    ctx.refresh();
    request();
    Lifecycle lifecycle = ctx.getBean(Lifecycle.class);
    // Read after the first request, so the assertion further down counts only refreshes caused by
    // the recompile.
    int refreshes = ctx.getBean(Refreshes.class).count;

    // Changes greeting to v2 and renames the number bean to count in a single recompile.
    compile("reload.javaconfig.AppConfig", config("v2", "(\"count\")"));
    request();
    assertEquals("v2", ctx.getBean("greeting"));
    // Consumer is not recompiled, so a v2 value here means the bean was injected again with the
    // new greeting.
    assertEquals("v2", field(ctx.getBean("consumer"), "greeting"));
    assertTrue(ctx.containsBean("count"));
    assertFalse("renamed @Bean is removed", ctx.containsBean("number"));
    // shout still calls number(), now registered as count, and must give "n=" + 1.
    assertEquals("the new @Bean name is read again", "n=1", ctx.getBean("shout"));
    assertSame("Lifecycle beans are kept", lifecycle, ctx.getBean(Lifecycle.class));
    assertTrue(lifecycle.isRunning());
    // Exactly one more refresh event: the reload refreshes once, not zero or several times.
    assertEquals(refreshes + 1, ctx.getBean(Refreshes.class).count);
    // The cast holds because contexts create a JrDefaultListableBeanFactory (see
    // SpringContextPluginTest). The map is keyed by the config bean name appConfig and lists the
    // beans it declares.
    assertTrue("config-bean maps kept across destroy", ((JrDefaultListableBeanFactory) ctx.getBeanFactory())
        .getBeanFactoryData().getConfigBeanFactories().get("appConfig").contains("greeting"));

    // A class new to the scanned package; no register() call, so only a rescan at the next request
    // can add extra.
    compile("reload.javaconfig.MoreConfig", "package reload.javaconfig; import org.springframework.context.annotation.*;"
        + " @Configuration public class MoreConfig { @Bean public String extra() { return \"extra\"; } }");
    request();
    assertEquals("extra", ctx.getBean("extra"));
    ctx.close();
  }

  @Test
  public void parsesChangedImportedConfigurationAgain() throws Exception {
    // Template for the imported class; %s becomes the bean name of value().
    String imported = "package reload.imports; @org.springframework.context.annotation.Configuration public class Imported {"
        + " @org.springframework.context.annotation.Bean(\"%s\") public String value() { return \"value\"; } }";
    compile("reload.imports.Imported", String.format(imported, "first"));
    compile("reload.imports.AppConfig", "package reload.imports; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.Import(Imported.class) public class AppConfig {}");
    // This constructor registers AppConfig and refreshes at once.
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Class.forName("reload.imports.AppConfig"));
    request();
    compile("reload.imports.Imported", String.format(imported, "second"));
    request();
    // Only Imported changed, while AppConfig, which imports it, did not; the bean renamed from
    // first to second shows the imported class was parsed again.
    assertEquals("value", ctx.getBean("second"));
    assertFalse(ctx.containsBean("first"));
    ctx.close();
  }

  /**
   * Public and static so that Ticker, compiled at run time, can reach it by name.
   */
  public static final AtomicInteger TICKS = new AtomicInteger();

  @Test
  public void scheduledTasksOutliveAChangedEnableSchedulingClass() throws Exception {
    // Template arguments are greeting's value and the literal number() returns.
    String config = "package reload.enable; import org.springframework.context.annotation.*; @Configuration @ComponentScan"
        + " @org.springframework.scheduling.annotation.EnableScheduling public class AppConfig {"
        + " @Bean public String greeting() { return \"%s\"; } @Bean public Integer number() { return %s; } }";
    compile("reload.enable.AppConfig", String.format(config, "v1", "1"));
    compile("reload.enable.Ticker", "package reload.enable; @org.springframework.stereotype.Component public class Ticker {"
        + " @org.springframework.scheduling.annotation.Scheduled(fixedRate = 20) public void tick() { "
        + ConfigurationReloadTest.class.getName() + ".TICKS.incrementAndGet(); } }");
    request();
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Class.forName("reload.enable.AppConfig"));
    compile("reload.enable.AppConfig", String.format(config, "v2", "2"));
    request();
    assertEquals("v2", ctx.getBean("greeting"));
    assertEquals(2, ctx.getBean("number"));
    // Counted after the reload; at fixedRate 20 a 200 ms sleep leaves room for several ticks, so
    // any growth shows scheduling survived the changed @EnableScheduling class.
    int ticks = TICKS.get();
    Thread.sleep(200);
    assertTrue("scheduled tasks keep running", TICKS.get() > ticks);
    ctx.close();
  }

  @Test
  public void scannedConfigurationIsParsedAndEnhancedAgain() throws Exception {
    // Template arguments are greeting's value and holder's bean name. holder calls counter(),
    // which returns the counter singleton only when the class is enhanced by Spring.
    String scanned = "package reload.scanned; import org.springframework.context.annotation.*; @Configuration public class Scanned {"
        + " @Bean public String greeting() { return \"%s\"; } @Bean public StringBuilder counter() { return new StringBuilder(); }"
        + " @Bean(\"%s\") public Object[] holder() { return new Object[] {counter()}; } }";
    compile("reload.scanned.Scanned", String.format(scanned, "v1", "first"));
    compile("reload.scanned.AppConfig", "package reload.scanned; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.ComponentScan public class AppConfig {}");
    request();
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Class.forName("reload.scanned.AppConfig"));
    compile("reload.scanned.Scanned", String.format(scanned, "v2", "second"));
    request();
    assertEquals("v2", ctx.getBean("greeting"));
    assertFalse(ctx.containsBean("first"));
    // The array's element being the same object as the counter bean shows the recompiled Scanned
    // was enhanced again; a plain class would return a new StringBuilder.
    assertSame("still enhanced", ctx.getBean("counter"), ctx.getBean("second", Object[].class)[0]);
    ctx.close();
  }

  @Test
  public void newConfigurationImportsXmlWithPlaceholders() throws Exception {
    // job.xml is not referenced by ctx.xml, so the job bean can appear only once something imports
    // it.
    write("reload/importxml/app.properties", "timeout=30");
    write("reload/importxml/job.xml", xml("<bean id=\"job\" class=\"" + XmlPropertiesMessagesReloadTest.Box.class.getName()
        + "\"><property name=\"value\" value=\"${timeout}\"/></bean>"));
    write("reload/importxml/ctx.xml", xml("<context:component-scan base-package=\"reload.importxml\"/>",
        "<context:property-placeholder location=\"classpath:reload/importxml/app.properties\"/>"));
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("reload/importxml/ctx.xml");
    request();
    // Backup is new in the scanned package and imports job.xml. The assertion below needs
    // ${timeout} to be resolved by the placeholder configurer declared in the original ctx.xml,
    // giving "30".
    compile("reload.importxml.Backup", "package reload.importxml; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.ImportResource(\"classpath:reload/importxml/job.xml\") public class Backup {}");
    request();
    assertEquals("30", ctx.getBean("job", XmlPropertiesMessagesReloadTest.Box.class).value);
    ctx.close();
  }
}
