package org.springframework.beans;

/**
 * Added to a placeholder configurer: merges its property files again into the properties it uses.
 */
public interface JrReloadablePropertiesLoader {
  void __reload();
}
