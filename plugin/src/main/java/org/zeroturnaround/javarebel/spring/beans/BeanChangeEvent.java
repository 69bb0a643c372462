package org.zeroturnaround.javarebel.spring.beans;

import java.util.Set;

public class BeanChangeEvent {
  /** The classes of the beans this reload re-created. */
  public final Set<Class<?>> classes;

  public BeanChangeEvent(Set<Class<?>> classes) {
    this.classes = classes;
  }
}
