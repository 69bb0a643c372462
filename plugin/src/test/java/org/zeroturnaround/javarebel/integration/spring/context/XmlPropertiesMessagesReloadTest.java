/*
 * Checks that a running Spring XML context and Spring message sources pick up edits to their XML,
 * properties and bundle files once request() is called after each edit. The first test checks
 * three things: a changed XML bean definition gives a new bean instance; unchanged scanned beans
 * are kept; no second scheduling post-processor appears; and new placeholder values reach both
 * @Value fields and XML properties. The second test checks both message source kinds and what is
 * attached to the plain bundle. The third checks that anonymous XML beans keep their generated
 * names across reloads, and that a malformed save leaves the definitions as they were.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;
import org.zeroturnaround.javarebel.EncodingAwareResourceBundleContentProvider;
import org.zeroturnaround.javarebel.MiscIntegrationFactory;

public class XmlPropertiesMessagesReloadTest extends ReloadTestSupport {

  /**
   * Public field so the assertions read the injected value directly, without a getter.
   */
  public static class Box {
    public String value;

    public void setValue(String value) {
      this.value = value;
    }
  }

  /**
   * Only boxValue varies between calls, so rewriting the file with a new argument changes just the
   * "box" definition; the "placeholder" bean is fed from app.properties instead.
   */
  private static String context(String boxValue) {
    return xml("<context:property-placeholder location=\"classpath:reload/xml/app.properties\"/>",
        "<context:component-scan base-package=\"reload.xml\"/>",
        "<task:annotation-driven/>",
        "<bean id=\"box\" class=\"" + Box.class.getName() + "\"><property name=\"value\" value=\"" + boxValue + "\"/></bean>",
        "<bean id=\"placeholder\" class=\"" + Box.class.getName() + "\"><property name=\"value\" value=\"${name}\"/></bean>");
  }

  @Test
  public void reloadsXmlAndProperties() throws Exception {
    // Component scan registers this compiled class under the default bean name "valued"; "other"
    // lets the test see what happens to a key later removed from the file.
    compile("reload.xml.Valued", "package reload.xml; @org.springframework.stereotype.Component public class Valued {"
        + " @org.springframework.beans.factory.annotation.Value(\"${name}\") public String name;"
        + " @org.springframework.beans.factory.annotation.Value(\"${other}\") public String other; }");
    write("reload/xml/app.properties", "name=first\nother=kept\n");
    write("reload/xml/ctx.xml", context("one"));
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("reload/xml/ctx.xml");
    request();
    Object valued = ctx.getBean("valued");
    Object box = ctx.getBean("box");

    write("reload/xml/ctx.xml", context("two"));
    request();
    // The edited "box" definition must yield a new instance, not the earlier object with a changed
    // field.
    assertNotSame(box, ctx.getBean("box"));
    assertEquals("two", ctx.getBean("box", Box.class).value);
    assertSame("unchanged scanned classes are not registered again", valued, ctx.getBean("valued"));
    // <task:annotation-driven/> is in both versions of the XML, so re-reading it must not leave
    // two scheduling post-processors.
    assertEquals(1, ctx.getBeanNamesForType(ScheduledAnnotationBeanPostProcessor.class).length);

    // Drops the "other" key while changing "name".
    write("reload/xml/app.properties", "name=second\n");
    request();
    assertEquals("second", field(ctx.getBean("valued"), "name"));
    assertEquals("removed keys keep their value", "kept", field(ctx.getBean("valued"), "other"));
    // The XML bean's ${name} property is re-resolved too, not only the scanned @Value fields.
    assertEquals("second", ctx.getBean("placeholder", Box.class).value);
    ctx.close();
  }

  @Test
  public void reloadsMessages() throws Exception {
    write("reload/msg/reloadable.properties", "hello=Hi");
    write("reload/msg/plain.properties", "hello=Hi");
    ReloadableResourceBundleMessageSource reloadable = new ReloadableResourceBundleMessageSource();
    reloadable.setBasename("classpath:reload/msg/reloadable");
    ResourceBundleMessageSource plain = new ResourceBundleMessageSource();
    plain.setBasename("reload.msg.plain");
    // Checked at the end, through the content provider attached to the bundle.
    plain.setDefaultEncoding("UTF-8");
    assertEquals("Hi", reloadable.getMessage("hello", null, Locale.ROOT));
    assertEquals("Hi", plain.getMessage("hello", null, Locale.ROOT));
    request();
    write("reload/msg/reloadable.properties", "hello=Hey");
    write("reload/msg/plain.properties", "hello=Hey");
    request();
    assertEquals("Hey", reloadable.getMessage("hello", null, Locale.ROOT));
    assertEquals("Hey", plain.getMessage("hello", null, Locale.ROOT));

    // Fetches the bundle this source actually uses, so the attachment looked up next belongs to
    // that same object.
    ResourceBundle bundle = getBundle(plain);
    Object[] attached = MiscIntegrationFactory.getInstance().getAttached(bundle);
    // attached[0] is the file URL the bundle was read from, and attached[1] is the provider
    // carrying the encoding.
    assertEquals(new java.io.File(CLASSES, "reload/msg/plain.properties").toURI().toURL().toString(), String.valueOf(attached[0]));
    assertEquals("UTF-8", ((EncodingAwareResourceBundleContentProvider) attached[1]).getEncoding());
  }

  /**
   * getResourceBundle is not public, hence the reflection; the basename and Locale.ROOT match the
   * getMessage call so the same cached bundle comes back.
   */
  private static ResourceBundle getBundle(ResourceBundleMessageSource source) throws Exception {
    java.lang.reflect.Method m = ResourceBundleMessageSource.class.getDeclaredMethod("getResourceBundle", String.class, Locale.class);
    m.setAccessible(true);
    return (ResourceBundle) m.invoke(source, "reload.msg.plain", Locale.ROOT);
  }

  /**
   * The Box has no id, so Spring generates its name; "more" is appended raw, which lets the test
   * write a broken fragment.
   */
  private static String anonymous(String suffix, String more) {
    return xml("<context:component-scan base-package=\"reload.anonymous\"/>",
        "<context:property-placeholder location=\"classpath:reload/anonymous/app.properties\"/>",
        "<bean class=\"" + Box.class.getName() + "\"><property name=\"value\" value=\"${name}" + suffix + "\"/></bean>", more);
  }

  @Test
  public void anonymousBeansKeepTheirNames() throws Exception {
    // Holder autowires Box by type, so exactly one Box definition must exist at every step.
    compile("reload.anonymous.Holder", "package reload.anonymous; @org.springframework.stereotype.Component public class Holder {"
        + " @org.springframework.beans.factory.annotation.Autowired public " + Box.class.getCanonicalName() + " box; }");
    write("reload/anonymous/app.properties", "name=first");
    write("reload/anonymous/ctx.xml", anonymous("-1", ""));
    ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("reload/anonymous/ctx.xml");
    // Snapshot of the generated names, compared against after each reload.
    Set<String> names = new HashSet<String>(Arrays.asList(ctx.getBeanDefinitionNames()));
    request();
    Box before = ctx.getBean(Box.class);
    // The "added" tag is left unterminated, making the file invalid XML.
    write("reload/anonymous/ctx.xml", anonymous("-2", "<bean id=\"added\""));
    request();
    assertEquals("a malformed save changes nothing", names, new HashSet<String>(Arrays.asList(ctx.getBeanDefinitionNames())));
    // The holder still references the Box created before the broken save.
    assertSame(before, field(ctx.getBean("holder"), "box"));
    write("reload/anonymous/ctx.xml", anonymous("-2", "<bean id=\"added\" class=\"java.util.ArrayList\"/>"));
    request();
    write("reload/anonymous/ctx.xml", anonymous("-3", "<bean id=\"added\" class=\"java.util.ArrayList\"/>"));
    request();
    write("reload/anonymous/app.properties", "name=second");
    request();
    // Expected set is the first snapshot plus "added", so the anonymous Box must still carry the
    // name generated at the first load.
    names.add("added");
    assertEquals(names, new HashSet<String>(Arrays.asList(ctx.getBeanDefinitionNames())));
    Box box = ctx.getBean(Box.class);
    // Combines the latest property value "second" with the latest XML suffix "-3".
    assertEquals("second-3", box.value);
    // The autowired reference follows the rebuilt Box rather than an earlier instance.
    assertSame(box, field(ctx.getBean("holder"), "box"));
    ctx.close();
  }
}
