package org.springframework.core;

import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.beans.JrBeanReloader;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;

/**
 * The scanned-class managers of the component scans running on this thread.
 */
public class JrScannerManager {
  private static final ThreadLocal<Deque<ClassPathScanningDirManager>> scanners = new ThreadLocal<Deque<ClassPathScanningDirManager>>() {
    protected Deque<ClassPathScanningDirManager> initialValue() {
      return new ArrayDeque<ClassPathScanningDirManager>();
    }
  };

  public static void enterScanner(ClassPathScanningDirManager manager) {
    scanners.get().push(manager);
  }

  public static void exitScanner() {
    scanners.get().poll();
  }

  /** True while a scanner is entered during a bean definition reload, never at start-up. */
  public static boolean isScanning() {
    return !scanners.get().isEmpty() && JrBeanReloader.isReloadingBeanDefinitions();
  }
}
