package org.springframework.beans;

/**
 * A recorded component scan that a reload replays.
 */
public interface JrComponentScanner {
  /** Scanners with equal specs are the same scan. */
  Object getSpec();

  void scan(JrDefaultListableBeanFactory factory) throws Exception;
}
