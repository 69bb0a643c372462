/*
 * Exposes an integer registration behavior that callers can set and read back.
 */
package org.zeroturnaround.javarebel.integration.spring.context;

public interface JrMBeanRegistrationSupport {
  void jrSetRegistrationBehavior(int registrationBehavior);
  int jrGetRegistrationBehavior();
}
