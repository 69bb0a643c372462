/*
 * Runs the same reload scenario against a component scan declared in XML and against one declared
 * by @ComponentScan. compileApp writes a Hello supplier and a Holder that autowires Hello and
 * every Supplier<String>. assertReloads then changes Hello, adds World and finally requests with
 * nothing changed, checking identity, wiring and bean names after each step.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ComponentScanReloadTest extends ReloadTestSupport {

  private static String component(String pkg, String name, String value) {
    return "package " + pkg + "; @org.springframework.stereotype.Component public class " + name
        + " implements java.util.function.Supplier<String> { public String get() { return \"" + value + "\"; } }";
  }

  private static void compileApp(String pkg) throws Exception {
    compile(pkg + ".Hello", component(pkg, "Hello", "v1"));
    compile(pkg + ".Holder", "package " + pkg + "; @org.springframework.stereotype.Component public class Holder {"
        + " @org.springframework.beans.factory.annotation.Autowired public Hello hello;"
        + " @org.springframework.beans.factory.annotation.Autowired public java.util.List<java.util.function.Supplier<String>> all; }");
  }

  /** A changed component is re-created and re-wired, a new one joins, an unchanged scan touches nothing. */
  private void assertReloads(ConfigurableApplicationContext ctx, String pkg) throws Exception {
    request();
    Class<?> hello = ctx.getClassLoader().loadClass(pkg + ".Hello");
    Object before = ctx.getBean(hello);
    // These names are saved to check that re-creating Hello keeps its bean name rather than
    // registering it under a new one.
    String[] names = ctx.getBeanNamesForType(hello);

    compile(pkg + ".Hello", component(pkg, "Hello", "v2"));
    request();
    Object after = ctx.getBean(hello);
    assertNotSame(before, after);
    assertEquals("v2", ((Supplier<?>) after).get());
    Object holder = ctx.getBean(beanName(ctx, pkg + ".Holder"));
    // Holder is fetched again and must hold the new Hello, so dependents are re-wired rather than
    // left with the old instance.
    assertSame(after, field(holder, "hello"));
    assertArrayEquals(names, ctx.getBeanNamesForType(hello));

    compile(pkg + ".World", component(pkg, "World", "new"));
    request();
    holder = ctx.getBean(beanName(ctx, pkg + ".Holder"));
    // World is a second Supplier<String>, so Holder's list grows from one to two entries only if
    // Holder was injected again.
    assertEquals(2, ((List<?>) field(holder, "all")).size());

    // With no source changed, reloadRuns must report no reload, and Holder must remain the very
    // same object.
    assertFalse("nothing changed", reloadRuns());
    assertSame(holder, ctx.getBean(beanName(ctx, pkg + ".Holder")));
    ctx.close();
  }

  /**
   * Names are looked up by type because the XML scan uses a different name generator, so the tests
   * cannot hard-code them.
   */
  private static String beanName(ConfigurableApplicationContext ctx, String className) throws Exception {
    return ctx.getBeanNamesForType(ctx.getClassLoader().loadClass(className))[0];
  }

  @Test
  public void xmlComponentScanKeepsBeanNames() throws Exception {
    compileApp("reload.xmlscan");
    // DefaultBeanNameGenerator replaces the scan's default annotation-based names, so the reload
    // must keep names that the generator produced.
    write("reload/xmlscan/ctx.xml", xml("<context:component-scan base-package=\"reload.xmlscan\""
        + " name-generator=\"org.springframework.beans.factory.support.DefaultBeanNameGenerator\"/>"));
    assertReloads(new ClassPathXmlApplicationContext("reload/xmlscan/ctx.xml"), "reload.xmlscan");
  }

  @Test
  public void componentScanAnnotation() throws Exception {
    compileApp("reload.annscan");
    compile("reload.annscan.AppConfig", "package reload.annscan; @org.springframework.context.annotation.Configuration"
        + " @org.springframework.context.annotation.ComponentScan public class AppConfig {}");
    assertReloads(new AnnotationConfigApplicationContext(Class.forName("reload.annscan.AppConfig")), "reload.annscan");
  }
}
