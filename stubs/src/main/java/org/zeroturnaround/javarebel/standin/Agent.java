/* Stand-in for the host agent (not the real host): loads the plug-ins, runs their processors and redefines changed classes. */
package org.zeroturnaround.javarebel.standin;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * -javaagent:stubs.jar=plugin.Class[,other.Plugin]. Calls each plug-in's checkDependencies and
 * preinit(), then runs the registered processors as classes load. At the start of an outermost
 * request, at most once per check interval, redefines the loaded classes whose .class files changed
 * in the class-path directories and reports them to the class event listeners.
 */
public class Agent {
  private static final Logger log = LoggerFactory.getLogger("Host");

  private static Instrumentation instrumentation;
  private static final Map<File, Watcher> watchers = new HashMap<File, Watcher>();

  public static void premain(String args, Instrumentation inst) {
    instrumentation = inst;
    final ClassLoader cl = ClassLoader.getSystemClassLoader();
    for (String name : args == null ? new String[0] : args.split(",")) {
      try {
        Plugin plugin = (Plugin) Class.forName(name.trim(), true, cl).getDeclaredConstructor().newInstance();
        boolean ok = plugin.checkDependencies(cl, new ClassResourceSource() {
          public Resource getClassResource(String className) {
            return getLocalResource(className.replace('.', '/') + ".class");
          }

          public Resource getLocalResource(String resourceName) {
            final URL url = cl.getResource(resourceName);
            return url == null ? null : new Resource() {
              public URL toURL() {
                return url;
              }
            };
          }

          public Resource[] getLocalResources(String resourceName) {
            Resource r = getLocalResource(resourceName);
            return r == null ? new Resource[0] : new Resource[] {r};
          }
        });
        log.info("Plugin {} dependency check: {}", plugin.getId(), Boolean.valueOf(ok));
        if (ok) {
          plugin.preinit();
          log.info("Plugin {} registered {} processors", plugin.getId(),
              Integer.valueOf(IntegrationFactory.getInstance().getProcessorCount()));
        }
      } catch (Exception e) {
        log.error("Failed to load plugin " + name, e);
      }
    }
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      File dir = new File(entry);
      if (dir.isDirectory()) {
        watchers.put(dir, DirWatcher.make(dir, ClassFilePathFilter.INSTANCE));
      }
    }
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        return className == null ? null : IntegrationFactory.getInstance().process(loader, className.replace('/', '.'), bytes);
      }
    });
    ServiceRequestIntegrationFactory.getInstance().addChangeCheck(new Runnable() {
      public void run() {
        checkForChanges();
      }
    });
  }

  /** Redefines the loaded classes whose files changed. */
  static synchronized void checkForChanges() {
    Map<String, File> changed = new HashMap<String, File>();
    for (Map.Entry<File, Watcher> e : watchers.entrySet()) {
      for (String path : e.getValue().getAddedOrChangedPaths()) {
        changed.put(path.substring(0, path.length() - ".class".length()).replace('/', '.'), new File(e.getKey(), path));
      }
    }
    if (changed.isEmpty()) {
      return;
    }
    List<Class<?>> reloaded = new ArrayList<Class<?>>();
    for (Class<?> c : instrumentation.getAllLoadedClasses()) {
      File file = changed.get(c.getName());
      if (file == null || c.getClassLoader() == null) {
        continue;
      }
      try {
        // Instrumentation.redefineClasses accepts only changed method bodies on a standard JVM, so
        // a class whose new file adds or removes fields or methods fails here and is only logged,
        // whereas the real JRebel agent reloads such structural changes.
        instrumentation.redefineClasses(new ClassDefinition(c, Files.readAllBytes(file.toPath())));
        reloaded.add(c);
        log.info("Reloaded class {}", c.getName());
      } catch (Throwable t) {
        log.warn("Could not redefine " + c.getName() + ": " + t);
      }
    }
    for (Class<?> c : reloaded) {
      ReloaderFactory.getInstance().fireClassEvent(ClassEventListener.EVENT_RELOADED, c);
    }
  }
}
