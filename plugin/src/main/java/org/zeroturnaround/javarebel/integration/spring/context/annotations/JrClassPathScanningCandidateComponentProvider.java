package org.zeroturnaround.javarebel.integration.spring.context.annotations;

/**
 * Added to the candidate component provider: the manager that tells which scanned files changed.
 */
public interface JrClassPathScanningCandidateComponentProvider {
  void setMonitoredClasses(ClassPathScanningDirManager manager);
}
