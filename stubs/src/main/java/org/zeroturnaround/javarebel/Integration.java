/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the processors registered per class name, in registration order. */
public class Integration {
  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      list = Collections.synchronizedList(new ArrayList<ClassBytecodeProcessor>());
      processors.put(className, list);
    }
    list.add(processor);
    LoggerFactory.getLogger("Host").debug("Registered {} for {}", processor.getClass().getName(), className);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  /** Runs the processors registered for the class, each on the previous one's output. */
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      return null;
    }
    for (ClassBytecodeProcessor processor : list.toArray(new ClassBytecodeProcessor[0])) {
      bytecode = processor.process(cl, className, bytecode);
    }
    return bytecode;
  }

  public int getProcessorCount() {
    int count = 0;
    for (List<ClassBytecodeProcessor> list : processors.values()) {
      count += list.size();
    }
    return count;
  }
}
