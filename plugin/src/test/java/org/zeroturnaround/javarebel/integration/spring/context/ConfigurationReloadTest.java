package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

public class ConfigurationReloadTest extends ReloadTestSupport {

  private static String config(String value, String numberName) {
    return "package reload.javaconfig; import org.springframework.context.annotation.*;"
        + " @Configuration @ComponentScan public class AppConfig {"
        + " @Bean public String greeting() { return \"" + value + "\"; }"
        + " @Bean" + numberName + " public Integer number() { return 1; }"
        + " @Bean public String shout() { return \"n=\" + number(); } }";
  }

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

  public static class Refreshes implements org.springframework.context.ApplicationListener<ContextRefreshedEvent> {
    int count;

    public void onApplicationEvent(ContextRefreshedEvent event) {
      count++;
    }
  }

  @Test
  public void reloadsConfigurationClasses() throws Exception {
    compile("reload.javaconfig.AppConfig", config("v1", ""));
    compile("reload.javaconfig.Consumer", "package reload.javaconfig; @org.springframework.stereotype.Component"
        + " public class Consumer { @org.springframework.beans.factory.annotation.Autowired public String greeting; }");
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    ctx.register(Class.forName("reload.javaconfig.AppConfig"), Lifecycle.class, Refreshes.class);
    ctx.refresh();
    request();
    Lifecycle lifecycle = ctx.getBean(Lifecycle.class);
    int refreshes = ctx.getBean(Refreshes.class).count;

    compile("reload.javaconfig.AppConfig", config("v2", "(\"count\")"));
    request();
    assertEquals("v2", ctx.getBean("greeting"));
    assertEquals("v2", field(ctx.getBean("consumer"), "greeting"));
    assertTrue(ctx.containsBean("count"));
    assertFalse("renamed @Bean is removed", ctx.containsBean("number"));
    assertEquals("the new @Bean name is read again", "n=1", ctx.getBean("shout"));
    assertSame("Lifecycle beans are kept", lifecycle, ctx.getBean(Lifecycle.class));
    assertTrue(lifecycle.isRunning());
    assertEquals(refreshes + 1, ctx.getBean(Refreshes.class).count);
    assertTrue("config-bean maps kept across destroy", ((JrDefaultListableBeanFactory) ctx.getBeanFactory())
        .getBeanFactoryData().getConfigBeanFactories().get("appConfig").contains("greeting"));

    compile("reload.javaconfig.MoreConfig", "package reload.javaconfig; import org.springframework.context.annotation.*;"
        + " @Configuration public class MoreConfig { @Bean public String extra() { return \"extra\"; } }");
    request();
    assertEquals("extra", ctx.getBean("extra"));
    ctx.close();
  }

  @Test
  public void parsesChangedImportedConfigurationAgain() throws Exception {
    String imported = "package reload.imports; @org.springframework.context.annotation.Configuration public class Imported {"
        + " @org.springframework.context.annotation.Bean(\"%s\") public String value() { return \"value\"; } }";
    compile("reload.imports.Imported", String.format(imported, "first"));
    compile("reload.imports.AppConfig", "package reload.imports; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.Import(Imported.class) public class AppConfig {}");
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Class.forName("reload.imports.AppConfig"));
    request();
    compile("reload.imports.Imported", String.format(imported, "second"));
    request();
    assertEquals("value", ctx.getBean("second"));
    assertFalse(ctx.containsBean("first"));
    ctx.close();
  }
}
