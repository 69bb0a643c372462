/*
 * Rewrites Spring's ConfigurationClassPostProcessor bytecode with Javassist. While JrBeanReloader
 * reports a bean-definition reload, configuration beans and classes that were already processed
 * are skipped instead of parsed and registered again. The added sets jrProcessedBeans and
 * jrProcessedConfigClasses record what was loaded, by bean name or, for config classes without a
 * name, by class name. beansChanged and onClassEvent remove entries so changed beans and reloaded
 * classes are handled again. processConfigBeanDefinitions is instrumented to filter names, counts
 * and config classes through these sets, and enhanceConfigurationClasses reuses cached enhanced
 * classes. Constructors register the instance, held weakly, as a class reload listener.
 */
package org.zeroturnaround.javarebel.integration.spring.context.cbp;

import java.util.Set;

import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrConfigurationClassPostProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Patches org.springframework.context.annotation.ConfigurationClassPostProcessor to avoid reproducing @Configuration
 * classes on reloadable beans changes.
 */
public class ConfigurationClassPostProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Gives SimpleMetadataReaderFactory a public getResourceLoader method, but only when
   * getDeclaredMethod throws NotFoundException, so processing the same pool twice does not add a
   * duplicate method.
   */
  private void prepare(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass smrfClass = cp.get("org.springframework.core.type.classreading.SimpleMetadataReaderFactory");
    try {
      smrfClass.getDeclaredMethod("getResourceLoader");
    } catch (NotFoundException e) {
      // Add getResourceLoader access method, needed to access inner ResourceLoader (DefaultResourceLoader).
      smrfClass.addMethod(CtNewMethod.make("public final ResourceLoader getResourceLoader() {" +
	  "  return resourceLoader;" +
	  "}", smrfClass));
    }
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the Javassist source strings below use unqualified class names. The
    // compiler resolves those names at each make, replace and insert call, so the imports must
    // come first.
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.core.io");
    cp.importPackage("org.springframework.core.type.classreading");
    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    
    // importPackage also accepts a single class name; this lets the enhanceConfigurationClasses
    // edit below name JrDefaultListableBeanFactory unqualified.
    cp.importPackage(JrDefaultListableBeanFactory.class.getName());

    // Runs before any source below is compiled; it changes a different class in the same pool.
    prepare(cp);
    
    ctClass.addInterface(cp.get(JrConfigurationClassPostProcessor.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Spring\");", ctClass));
    // Names of config beans already loaded. A name stays here until beansChanged removes it, and
    // while it is present the bean is skipped during a reload.
    ctClass.addField(CtField.make("private final Set jrProcessedBeans = new HashSet();", ctClass));
    // Class names of config classes that had no bean name when loaded. onClassEvent removes a
    // class that changes, and the loadBeanDefinitions edit moves an entry to jrProcessedBeans once
    // the class has a name.
    ctClass.addField(CtField.make("private final Set jrProcessedConfigClasses = new HashSet();", ctClass));
    // Removing names lets those beans pass jrSkipUnchangedBeans and jrFilterConfigClasses again on
    // the next reload.
    ctClass.addMethod(CtNewMethod.make("public void beansChanged(Collection names) {" +
    		"  jrProcessedBeans.removeAll(names);" +
    		"}", ctClass));
    
    // Maps an original config class to its enhanced class, and the enhanced class to itself, so
    // enhance called on an already enhanced class also hits the cache.
    ctClass.addField(CtField.make("private final Map jrEnhancedClasses = new HashMap();", ctClass));
    // Splits beanNames and keeps their order. Names absent from jrProcessedBeans are returned, and
    // the rest go into skipped, which later name lists and the definition count subtract. Example:
    // names [a, b, c] with b processed returns [a, c] and skipped becomes {b}.
    ctClass.addMethod(CtNewMethod.make("private String[] jrSkipUnchangedBeans(String[] beanNames, Set skipped) {" +
			"  StopWatch sw = jrLogger.createStopWatch(\"ConfigurationClassPostProcessor#jrSkipUnchangedBeans\");" +
			"  try {" +
			"    List beansToProcess = new ArrayList();" +
			"    for (int i = 0; i < beanNames.length; i++) {" +
			"      String beanName = beanNames[i];" +
			"      if (!jrProcessedBeans.contains(beanName)) {" +
			"        beansToProcess.add(beanName);" +
			"      }" +
			"      else {" +
			"        skipped.add(beanName);" +
			"        jrLogger.trace(\"Skipping unchanged config bean:{} \", beanName);" +
			"      }" +
			"    }" +
			"    return (String[]) beansToProcess.toArray(new String[beansToProcess.size()]);" +
			"  } finally {" +
			"    sw.stop();" +
			"  }" +
			"}", ctClass));
    
    // Removes entries from configClasses in place. During a reload it drops classes whose readable
    // resource, or else class file, is not a file URL, then drops classes already processed. An
    // IOException leaves skip false, so the class is kept. It returns only the kept classes without
    // a bean name.
    CtMethod jrFilterConfigClasses = CtNewMethod.make(
    		"public Set jrFilterConfigClasses(Set configClasses) {" +
    		"  StopWatch sw = jrLogger.createStopWatch(\"ConfigurationClassPostProcessor#filterConfigClasses\");" +
    		"  try {" +
    		"    Set unnamedBeans = new HashSet();" +
    		"    for (Iterator i = configClasses.iterator(); i.hasNext();) {" +
    		"      ConfigurationClass cc = (ConfigurationClass) i.next();" +
    		"      String name = cc.getBeanName();" +
    		"      String cls = cc.getMetadata().getClassName();" +
    		"      boolean skip = false;" +
    		"      try {" + // throws exception workaround
    		"        org.springframework.core.io.Resource resource = cc.getResource().isReadable() ? cc.getResource()" +
    		"            : new ClassPathResource(cls.replace('.', '/') + \".class\", beanClassLoader);" +
    		"        skip = JrBeanReloader.isReloadingBeanDefinitions() && resource.isReadable() && !ResourceUtils.isFileURL(resource.getURL());" +
    		"      } catch (IOException e) {}" +
        "      if (skip) {" +
        "        i.remove();" +
		    "        jrLogger.trace(\"Skipping config bean because it was not read from a file: \" + name + \", class: \" + cls);" +
		    "      } else if (name != null && jrProcessedBeans.contains(name) || (name == null && jrProcessedConfigClasses.contains(cls))) {" +
		    "        i.remove();" +
		    "        jrLogger.trace(\"Skipping unchanged config bean: {}, class: {}\", name, cls);" +
		    "      } else {" +
		    "        if (name != null) {" +
		    "          jrProcessedBeans.add(name);" +
		    "        } else {" +
		    "          jrProcessedConfigClasses.add(cls);" +
		    "          unnamedBeans.add(cc);" +
		    "        }" +
		    "        jrLogger.trace(\"Loading config bean: {}, class: {}\", name, cls);" +
		    "      }" +
		    "    }" +
		    "    return unnamedBeans;" +
		    "  } finally {" +
		    "    sw.stop();" +
		    "  }" +
		    "} ", ctClass);
    // The set of unnamed classes it returns is checked again after loadBeanDefinitions, because
    // loading may give those classes a bean name.
    ctClass.addMethod(jrFilterConfigClasses);
    
    CtMethod processConfigBeanDefinitions = ctClass.getDeclaredMethod("processConfigBeanDefinitions");
    // __skippedNames is local to processConfigBeanDefinitions and is created fresh on every call.
    // The first getBeanDefinitionNames call fills it, and later name lists and
    // getBeanDefinitionCount subtract it.
    processConfigBeanDefinitions.addLocalVariable("__skippedNames", cp.get(Set.class.getName()));
    processConfigBeanDefinitions.insertBefore("__skippedNames = new HashSet();");
    processConfigBeanDefinitions.instrument(new ExprEditor() {

      // ExprEditor visits calls in bytecode order, so this flag divides the method. getAttribute
      // and getBeanDefinitionNames calls that come before the first
      // checkConfigurationClassCandidate get the initial-scan treatment, and later
      // getBeanDefinitionNames calls get the other one.
      boolean checkConfigurationClassCandidateCalled = false;
      
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("containsSingleton".equals(methodName)) {
          // while reloading bean definitions, drop the singleton so that it is registered again.
          m.replace("if (JrBeanReloader.isReloadingBeanDefinitions() && $0 instanceof DefaultSingletonBeanRegistry) {" +
              "  ((DefaultSingletonBeanRegistry) $0).destroySingleton($1);" +
              "}" +
              "$_ = $proceed($$);");
        } else if ("checkConfigurationClassCandidate".equals(methodName)) {
          checkConfigurationClassCandidateCalled = true;
          // skip methods level configs
          m.replace("$_ = !((Object) $1).getClass().getName().equals(\"org.springframework.context.annotation.ConfigurationClassBeanDefinitionReader$ConfigurationClassBeanDefinition\")" +
              "&& $proceed($$);");
        } else if ("getAttribute".equals(methodName) && !checkConfigurationClassCandidateCalled) {
          // During a reload, sets the attribute under the same key to null on the same target
          // before reading it, so a value stored by an earlier pass is not returned.
          m.replace("if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
          "  $0.setAttribute($1, null);" +
          "}" +
          "$_ = $proceed($$);");
        } else if ("getBeanDefinitionNames".equals(methodName)) {
          if (!checkConfigurationClassCandidateCalled) {
            // Only this early name list is filtered against jrProcessedBeans, and it fills
            // __skippedNames for the later edits.
            m.replace("String[] names = $proceed($$);" +
            "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
            "  names = jrSkipUnchangedBeans(names, __skippedNames);" +
            "}" +
            "$_ = names;");
          } else {
            // Later name lists drop the same skipped names. The LinkedHashSet keeps the original
            // order, and any names added since the first scan stay in the list.
            m.replace("String[] names = $proceed($$);" +
                "if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
                "  Set set = new LinkedHashSet(Arrays.asList(names));" +
                "  set.removeAll(__skippedNames);" +
                "  names = (String[]) set.toArray(new String[0]);" +
                "}" +
            "$_ = names;");
          }
        } else if ("getBeanDefinitionCount".equals(methodName)) {
          // Keeps the count in line with the filtered name arrays. Outside a reload __skippedNames
          // stays empty, so the count is unchanged. Example: 10 definitions with 3 skipped gives
          // 7.
          m.replace("$_ = $proceed($$) - __skippedNames.size();");
        } else if ("add".equals(methodName)) {
          // Every add call in the method is intercepted, but only BeanDefinitionHolder arguments
          // are examined. A holder without a bean name whose AbstractBeanDefinition class is in
          // jrProcessedConfigClasses is not added, and the call yields false.
          m.replace("if (!($1 instanceof BeanDefinitionHolder)) {" +
          		"  $_ = $proceed($$);" +
          		"}" +
          		"else {" +
          		"  boolean skip = false;" +
          		"  BeanDefinitionHolder holder = (BeanDefinitionHolder) $1;" +
          		"  String beanName = holder.getBeanName();" +
          		"  BeanDefinition bd = holder.getBeanDefinition();" +
          		"  if (bd instanceof AbstractBeanDefinition) {" +
          		"    AbstractBeanDefinition abd = (AbstractBeanDefinition) bd;" +
          		"    if (beanName == null && abd.hasBeanClass() && jrProcessedConfigClasses.contains(abd.getBeanClassName())) {" +
          		"      skip = true;" +
          		"      jrLogger.trace(\"Skipping unchanged config bean with class: \" + abd.getBeanClass());" +
          		"    }" +
          		"  }" +
          		"  if (skip) $_ = false;" +
          		"  else $_ = $proceed($$);" +
          		"}");
        } else if ("loadBeanDefinitions".equals(methodName)) {
          // Config classes are filtered in place before loading. Afterwards, any unnamed class
          // that now has a bean name moves from the class-name set to the bean-name set, so later
          // skips go by name.
          m.replace("Set unnamedBeans = jrFilterConfigClasses($1);" +
          		"$_ = $proceed($$);" +
          		"for (Iterator it = unnamedBeans.iterator(); it.hasNext();) {" +
          		"  ConfigurationClass cc = (ConfigurationClass) it.next();" +
          		"  String name = cc.getBeanName();" +
          		"  if (name != null) {" +
          		"    jrProcessedConfigClasses.remove(cc.getMetadata().getClassName());" +
    		      "    jrProcessedBeans.add(name);" +
    		      "  }" +
    		      "}");
        } else if ("isFullConfigurationClass".equals(m.getMethodName()) || "isLiteConfigurationClass".equals(m.getMethodName())) {
            // While reloading, no bean definition is treated as a full or lite configuration class.
            m.replace("$_ = JrBeanReloader.isReloadingBeanDefinitions() ? false : $proceed($$);");
        }
      }
    });
    
    // Enhanced config classes are cached and the bean name is remembered for use in the saved BeanDefinitions.
    CtMethod enhanceConfigurationClasses = ctClass.getDeclaredMethod("enhanceConfigurationClasses");
    // Makes parameter 1, the bean factory, available as jrBeanFactory to the setBeanClass
    // replacement below.
    JavassistUtil.addLocalForParameter(enhanceConfigurationClasses, 1, "jrBeanFactory");
    // jrBeanName holds the key of the map entry whose getValue ran last; setBeanClass then uses it
    // to drop that bean's merged definition.
    enhanceConfigurationClasses.addLocalVariable("jrBeanName", cp.get(String.class.getName()));
    enhanceConfigurationClasses.insertBefore("jrBeanName = null;");
    enhanceConfigurationClasses.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("containsSingleton".equals(m.getMethodName())) {
          // While reloading bean definitions, every config class is enhanced again.
          m.replace("$_ = !JrBeanReloader.isReloadingBeanDefinitions() && $proceed($$);");
        } else if ("enhance".equals(m.getMethodName())) {
          // During a reload, the enhanced class cached for the first argument is reused. Otherwise
          // enhance runs and its result is stored, so outside a reload the method always enhances
          // and overwrites the cache entry.
          m.replace("Class enhClass = null;" +
          		"if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
          		"  Class cls = (Class) jrEnhancedClasses.get($1);" +
          		"  if (cls != null) {" +
              "    enhClass = cls;" +
          		"    jrLogger.trace(\"Using cached version of enhanced config class: \" + enhClass);" +
          		"  }" +
          		"}" +
          		"if (enhClass == null) {" +
          		"  enhClass = $proceed($$);" +
              "  jrEnhancedClasses.put($1, enhClass);" +
          		"  jrEnhancedClasses.put(enhClass, enhClass);" +
              "  jrLogger.trace(\"Caching enhanced config class: \" + enhClass);" +
              "}" +
              "$_ = enhClass;");
        } else if ("getValue".equals(m.getMethodName())) {
          // The entry's key is taken as the bean name for the later setBeanClass on the same
          // definition.
          m.replace("{" +
              "  $_ = $proceed($$);" +
          		"  jrBeanName = (String) $0.getKey();" +
          		"}");
        } else if ("setBeanClass".equals(m.getMethodName())) {
          // Remember the original config class and drop the stale merged bean definition while reloading.
          m.replace("{" +
              "  $0.setAttribute(\"com.talnolio.jrebel.spring.configuration.class\", $0.getBeanClass());" +
              "  $_ = $proceed($$);" +
              "  if (JrBeanReloader.isReloadingBeanDefinitions() && jrBeanFactory instanceof JrDefaultListableBeanFactory) {" +
              "    JrDefaultListableBeanFactory jrDefaultListableBeanFactory = (JrDefaultListableBeanFactory) jrBeanFactory;" +
              "    jrDefaultListableBeanFactory.jrRemoveMergedBeanDefinition(jrBeanName);" +
          		"  }" +
              "}");
        }
      }
    });
    
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // Only constructors that call super, not ones that delegate to this(...), register the
    // listener, so each instance is added once.
    CtConstructor[] ctors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      if (ctors[i].callsSuper()) {
        ctors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
    
    CtMethod priorityMethod = CtNewMethod.make(
        " public int priority() { " +
        "   return PRIORITY_CORE + 9800; " +
        " } ", ctClass);
    ctClass.addMethod(priorityMethod);
    
    // Any event for a class, whatever eventType is, removes its name, so an unnamed config class
    // is processed again after it changes.
    CtMethod onClassEventMethod = CtNewMethod.make(
        " public void onClassEvent(int eventType, Class clazz) {" +
    		"   jrProcessedConfigClasses.remove(clazz.getName());" +
        " }", ctClass);
    ctClass.addMethod(onClassEventMethod);
  }
}
