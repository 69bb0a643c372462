/*
 * Replays one @ComponentScan during a reload. The object keeps the parser object, the scan's
 * attribute spec and the declaring class name that were captured when the scan first ran. scan
 * finds Spring's ComponentScanAnnotationParser parse method reflectively and invokes it on them
 * again. getSpec exposes the spec so callers can tell scans apart. Any failure is logged with the
 * spec rather than thrown.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.lang.reflect.Method;

import org.springframework.beans.JrComponentScanner;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class ComponentScannerAnnotation implements JrComponentScanner {
  private final static Logger LOG = LoggerFactory.getInstance().productPrefix("Spring");

  private final Object parser;
  private final Object spec;
  private final String declaringClass;

  public ComponentScannerAnnotation(Object parser, Object spec, String declaringClass) {
    this.parser = parser;
    this.spec = spec;
    this.declaringClass = declaringClass;
  }

  public Object getSpec() {
    return spec;
  }

  public void scan(JrDefaultListableBeanFactory factory){
    try {
      // Looked up by name so the same code works whether parse takes one parameter or two.
      Class parserClass = Class.forName("org.springframework.context.annotation.ComponentScanAnnotationParser");
      Method[] methods  = parserClass.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
          Method m = methods[i];
          m.setAccessible(true);
          if ("parse".equals(m.getName())) {
              Object[] values;              
              // Only the first declared method named parse is invoked; the loop returns right
              // after it.
              if (m.getParameterTypes().length==2) {
                  // parse(spec, declaringClass)
                  values = new Object[] { spec,declaringClass };
              } else {
                  // parse(spec)
                  values = new Object[] { spec };
              }
              // The stop watch times only the parse invocation, and finally stops it even when
              // parse throws.
              StopWatch sw = LOG.createStopWatch("ComponentScannerAnnotation.scan");
              try {
                  // An exception thrown inside parse reaches the catch below wrapped by invoke. So
                  // do a failed class lookup and an argument mismatch, and all of them are logged
                  // there.
                  m.invoke(parser,values);
              } finally {
                  sw.stop();
              }
              return;
          }
      }
    } catch (Exception e ){
        LOG.error("Re-scanning " + spec + " failed", e);
    }
  }
}
