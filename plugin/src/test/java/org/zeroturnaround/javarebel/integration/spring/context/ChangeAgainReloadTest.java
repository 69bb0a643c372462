/*
 * Reloads the same classes repeatedly. Each test compiles components, builds a context, then
 * rewrites sources and calls request, checking what the context hands out after each step. The
 * cases cover an XML component scan, a scope added and removed, a qualifier changed back and
 * forth, @Value changes reaching dependents, and a SmartLifecycle bean that must stay single and
 * current.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** The same class changed again, after reloads of its own and of other classes. */
public class ChangeAgainReloadTest extends ReloadTestSupport {

  private static final String AUTOWIRED = "@org.springframework.beans.factory.annotation.Autowired ";

  private static void supplier(String pkg, String name, String annotations, String value) throws Exception {
    compile(pkg + "." + name, "package " + pkg + "; import org.springframework.context.annotation.*; " + annotations
        + " public class " + name + " implements java.util.function.Supplier<String> { public String get() { return " + value + "; } }");
  }

  /**
   * Compiles the qualified pair and AppConfig, calls request, and then registers AppConfig plus
   * any extra classes before refreshing. A context built without arguments needs its register
   * calls before refresh.
   */
  private static AnnotationConfigApplicationContext scanning(String pkg, Class<?>... more) throws Exception {
    qualified(pkg, "euroRate");
    compile(pkg + ".AppConfig", "package " + pkg + "; import org.springframework.context.annotation.*;"
        + " @Configuration @ComponentScan public class AppConfig { @Bean public String euroRate() { return \"EUR\"; }"
        + " @Bean public String usdRate() { return \"USD\"; } @Bean public Pricer pricer() { return new Pricer(); } }");
    request();
    AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
    ctx.register(Class.forName(pkg + ".AppConfig"));
    if (more.length > 0) {
      ctx.register(more);
    }
    ctx.refresh();
    return ctx;
  }

  /** A scanned and a @Bean-defined bean that inject the named String. */
  private static void qualified(String pkg, String qualifier) throws Exception {
    // Only Converter gets @Component, so the scan finds it; Pricer exists only as the pricer @Bean
    // declared in AppConfig.
    for (String name : new String[] {"Converter", "Pricer"}) {
      compile(pkg + "." + name, "package " + pkg + ";" + (name.equals("Converter") ? " @org.springframework.stereotype.Component" : "")
          + " public class " + name + " { " + AUTOWIRED + "@org.springframework.beans.factory.annotation.Qualifier(\""
          + qualifier + "\") public String rate; }");
    }
  }

  @Test
  public void xmlScanSeesEachChange() throws Exception {
    supplier("again.xml", "A", "@org.springframework.stereotype.Component", "\"a1\"");
    supplier("again.xml", "B", "@org.springframework.stereotype.Component", "\"b1\"");
    supplier("again.xml", "C", "", "\"c1\"");
    // C has no @Component yet, so at start-up the scan registers only a and b.
    write("again/xml/ctx.xml", xml("<context:component-scan base-package=\"again.xml\"/>"));
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("again/xml/ctx.xml");
    request();
    // With @Primary on A, getBean by Supplier resolves to A among the two candidates. C, changed
    // without the annotation, stays out of the context.
    supplier("again.xml", "A", "@org.springframework.stereotype.Component @Primary", "\"a2\"");
    supplier("again.xml", "C", "", "\"c2\"");
    request();
    assertEquals("a2", ctx.getBean(Supplier.class).get());

    // On this second change of the same classes, @Primary moves to B and C gains @Component. The
    // scan must therefore add a bean it never had before and drop A's primary status.
    supplier("again.xml", "A", "@org.springframework.stereotype.Component", "\"a3\"");
    supplier("again.xml", "B", "@org.springframework.stereotype.Component @Primary", "\"b3\"");
    supplier("again.xml", "C", "@org.springframework.stereotype.Component", "\"c3\"");
    request();
    assertEquals("b3", ctx.getBean(Supplier.class).get());
    assertEquals("a3", ctx.getBean("a", Supplier.class).get());
    assertEquals("c3", ctx.getBean("c", Supplier.class).get());
    ctx.close();
  }

  @Test
  public void scopeAddedAndRemovedAgain() throws Exception {
    AnnotationConfigApplicationContext ctx = scanning("again.scope");
    Class<?> converter = Class.forName("again.scope.Converter");
    // Adding prototype scope must make each getBean return a new instance; removing it again must
    // bring back one shared singleton.
    compile("again.scope.Converter", "package again.scope; @org.springframework.stereotype.Component"
        + " @org.springframework.context.annotation.Scope(\"prototype\") public class Converter {}");
    request();
    assertNotSame(ctx.getBean(converter), ctx.getBean(converter));
    compile("again.scope.Converter", "package again.scope; @org.springframework.stereotype.Component public class Converter {}");
    request();
    assertSame(ctx.getBean(converter), ctx.getBean(converter));
    ctx.close();
  }

  @Test
  public void qualifierChangedBackAndMended() throws Exception {
    AnnotationConfigApplicationContext ctx = scanning("again.qualifier");
    // Each row holds the qualifier written into Converter and Pricer and the value expected to be
    // injected. usdRat matches no bean, so nothing is asserted for that step, and the next row
    // must bring both beans back to USD.
    String[][] steps = {{"usdRate", "USD"}, {"euroRate", "EUR"}, {"usdRat", "EUR"}, {"usdRate", "USD"}};
    for (String[] step : steps) {
      qualified("again.qualifier", step[0]);
      request();
      if (!step[0].equals("usdRat")) {
        assertEquals(step[0], step[1], field(ctx.getBean("converter"), "rate"));
        assertEquals(step[0], step[1], field(ctx.getBean("pricer"), "rate"));
      }
    }
    ctx.close();
  }

  private static void rate(String key) throws Exception {
    compile("again.value.Rate", "package again.value; @org.springframework.stereotype.Component public class Rate"
        + " implements java.util.function.Supplier<String> { @org.springframework.beans.factory.annotation.Value(\"${" + key
        + "}\") String value; public String get() { return value; } }");
  }

  @Test
  public void valueChangeReachesDependentsEachTime() throws Exception {
    // These system properties feed the ${...} placeholders, so the same Rate class can be pointed
    // at three keys in turn.
    System.setProperty("again.eur", "1.1");
    System.setProperty("again.usd", "1.3");
    System.setProperty("again.gbp", "0.8");
    rate("again.eur");
    compile("again.value.ByCtor", "package again.value; @org.springframework.stereotype.Component public class ByCtor {"
        + " public final Rate rate; public ByCtor(Rate rate) { this.rate = rate; } }");
    compile("again.value.ByField", "package again.value; @org.springframework.stereotype.Component public class ByField {"
        + AUTOWIRED + "public Rate rate; }");
    AnnotationConfigApplicationContext ctx = scanning("again.value");
    // Each row holds the key that Rate reads next and the value expected. The null row changes
    // only Converter and Pricer, and Rate must still be the bean that both dependents hold.
    String[][] steps = {{"again.usd", "1.3"}, {null, "1.3"}, {"again.gbp", "0.8"}};
    for (String[] step : steps) {
      if (step[0] == null) {
        qualified("again.value", "usdRate");
      } else {
        rate(step[0]);
      }
      request();
      Object rate = ctx.getBean("rate");
      assertEquals(step[1], ((Supplier<?>) rate).get());
      // The constructor-injected holder and the field-injected holder must both reference the Rate
      // the context returns now, so a rebuilt Rate has to reach dependents of either kind.
      assertSame(rate, field(ctx.getBean("byCtor"), "rate"));
      assertSame(rate, field(ctx.getBean("byField"), "rate"));
    }
    ctx.close();
  }

  /**
   * A lifecycle bean registered beside AppConfig. The identity set holds each instance that was
   * started and not yet stopped, so its size counts the running copies.
   */
  public static class Life implements SmartLifecycle {
    static final Set<Life> RUNNING = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Life, Boolean>()));
    @Autowired
    Supplier<String> rate;
    @Autowired
    @Qualifier("pricer")
    Object pricer;

    public void start() {
      RUNNING.add(this);
    }

    public void stop() {
      RUNNING.remove(this);
    }

    public boolean isRunning() {
      return RUNNING.contains(this);
    }
  }

  @Test
  public void oneLifecycleRunsWithTheCurrentBean() throws Exception {
    supplier("again.life", "Rate", "@org.springframework.stereotype.Component", "\"v1\"");
    AnnotationConfigApplicationContext ctx = scanning("again.life", Life.class);
    // A scanned bean and a @Bean-defined one, each changed twice
    for (String value : new String[] {"usdRate", "euroRate"}) {
      supplier("again.life", "Rate", "@org.springframework.stereotype.Component", "\"" + value + "\"");
      qualified("again.life", value);
      request();
      // A size of one means any older Life was stopped, and that instance's fields must be the
      // beans the context returns now.
      assertEquals(1, Life.RUNNING.size());
      assertSame(ctx.getBean("rate"), Life.RUNNING.iterator().next().rate);
      assertSame(ctx.getBean("pricer"), Life.RUNNING.iterator().next().pricer);
    }
    ctx.close();
  }
}
