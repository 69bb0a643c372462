/*
 * Shared helpers for reload tests: compile Java source strings with the system compiler, write
 * resources into the class directory, fire a request after the check interval, and collect bean
 * change events. The static initializer registers one listener when the class is first
 * initialized, so EVENTS gathers every BeanChangeEvent for all subclasses in the JVM. reloadRuns
 * clears it before a request to learn whether that request reloaded.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

/**
 * Changes the test class directory while a context runs, then fires the request in which the host
 * and the reloader look for changes.
 */
public abstract class ReloadTestSupport {
  protected static final File CLASSES = new File("target/test-classes");
  /**
   * Sources go here by class path, so a recompile of the same name overwrites the earlier source.
   */
  private static final File SOURCES = new File("target/reload-sources");

  /** Compiles the source of the named class into the class directory on the class path. */
  protected static void compile(String className, String source) throws IOException {
    compile(CLASSES, className, source);
  }

  /** Compiles the source of the named class into the directory. */
  protected static void compile(File dir, String className, String source) throws IOException {
    // For example reload.javaconfig.AppConfig becomes
    // target/reload-sources/reload/javaconfig/AppConfig.java, whatever the output dir.
    File file = new File(SOURCES, className.replace('.', '/') + ".java");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // Null streams mean System.in, out and err. This JVM's class path lets compiled code see
    // Spring and the test classes, such as ConfigurationReloadTest.TICKS; any nonzero result is a
    // compile error.
    int rc = compiler.run(null, null, null, "-nowarn", "-parameters", "-cp", System.getProperty("java.class.path"),
        "-d", dir.getPath(), file.getPath());
    if (rc != 0) {
      throw new IllegalStateException("compile failed: " + className);
    }
  }

  protected static void write(String resource, String text) throws IOException {
    File file = new File(CLASSES, resource);
    file.getParentFile().mkdirs();
    // For a new file before is 0. If the rewrite lands on the same timestamp, the time is pushed
    // 1000 ms later, so change detection sees a newer file.
    long before = file.lastModified();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    if (file.lastModified() == before) {
      file.setLastModified(before + 1000);
    }
  }

  /** Waits out the check interval, then fires one request. */
  protected static void request() throws InterruptedException {
    // Sleeps the rebel.check_interval property plus 100 ms, 1100 ms when it is unset. The before
    // and finally calls then make up one request.
    Thread.sleep(Integer.getInteger("rebel.check_interval", 1000) + 100);
    ServiceRequestIntegrationFactory.getInstance().fireBeforeRequest();
    ServiceRequestIntegrationFactory.getInstance().fireRequestFinally();
  }

  /** Whether a request now makes a reload that tells the bean event listeners. */
  protected static boolean reloadRuns() throws InterruptedException {
    EVENTS.clear();
    request();
    // True when at least one event arrived during that request.
    return !EVENTS.isEmpty();
  }

  /**
   * Copy-on-write so adds from any thread are safe while a test reads the list.
   */
  protected static final List<BeanChangeEvent> EVENTS = new CopyOnWriteArrayList<BeanChangeEvent>();
  private static final JrBeanEventListener LISTENER = new JrBeanEventListener() {
    public void beansMayHaveChanged(BeanChangeEvent event) {
      EVENTS.add(event);
    }
  };

  static {
    JrBeanReloader.addSpringBeanEventListener(LISTENER);
  }

  protected static Object field(Object bean, String name) {
    // Reads a field through ReflectionUtil, used on classes compiled at run time that the test
    // cannot name.
    return ReflectionUtil.getFieldValue(bean, name);
  }

  /**
   * Wraps the fragments, joined with no separator, in a beans root that declares the beans,
   * context and task namespaces.
   */
  protected static String xml(String... beans) {
    return "<beans xmlns=\"http://www.springframework.org/schema/beans\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xmlns:context=\"http://www.springframework.org/schema/context\""
        + " xmlns:task=\"http://www.springframework.org/schema/task\""
        + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
        + " http://www.springframework.org/schema/context http://www.springframework.org/schema/context/spring-context.xsd"
        + " http://www.springframework.org/schema/task http://www.springframework.org/schema/task/spring-task.xsd\">"
        + String.join("", Arrays.asList(beans)) + "</beans>";
  }
}
