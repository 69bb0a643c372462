/*
 * Tracks, for each base package, the directories it resolves to on the default class loader, with
 * one class-file watcher per directory, and answers whether a resource's file was added or
 * changed. addPackage resolves a package on its first call and, on later calls, pulls fresh change
 * paths from each directory's watcher into a pending set. jrShouldScan matches a resource's file
 * against those pending paths and removes the match, so it only sees changes gathered by an
 * earlier addPackage call. The package map is a synchronized map, and each PackageInfo guards its
 * own path set with its lock.
 */
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.ClassUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Manage paths for annotation rescanning, keeping in mind their mutability.
 */
@SuppressWarnings("deprecation")
public class ClassPathScanningDirManager {

  private static final Logger jrLogger = LoggerFactory.getLogger("Spring");

  /**
   * Keyed by the untrimmed package string; only packages that resolved to at least one directory
   * are stored, so a package that failed to resolve is tried again on its next addPackage call.
   */
  private Map<String, PackageInfo[]> basePackageInfo = Collections.synchronizedMap(new HashMap<>());

  public void addPackage(String basePackage) {
    // With resource integration disabled nothing is resolved or watched, so jrShouldScan can only
    // answer false.
    if (!ResourceIntegrationFactory.getInstance().isEnabled()) {
      return;
    }

    if (basePackage == null || basePackage.length() == 0) {
      return;
    } else {
      final PackageInfo[] infos = basePackageInfo.get(basePackage);

      if (infos == null) {
        StopWatch sw = jrLogger.createStopWatch("ClassPathScanning#resolveBasePackage");

        try {
          ArrayList<PackageInfo> newInfos = new ArrayList<PackageInfo>();

          // For example "com.acme.web" becomes "com/acme/web", and getResources may return one URL
          // per classpath root holding that package.
          Enumeration<URL> urls = ClassUtils.getDefaultClassLoader().getResources(
              basePackage.trim().replace('.', '/'));

          while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            // Only file URLs that point to directories get a watcher; jar entries and plain files
            // fall through to the failure log.
            if (ResourceUtils.isFileURL(url)) {
              File dir = ResourceUtils.getFile(url);
              if (dir.isDirectory()) {
                jrLogger.info("Resolved {} into {} and watching in {}", new Object[] { basePackage, dir, this });
                newInfos.add(new PackageInfo(dir));
                continue;
              }
            }
            jrLogger.info("Failed to resolve dir from {}", url);
          }

          // An empty result is not stored, which leaves the key absent and makes the next call
          // resolve again.
          if (newInfos.size() == 0) {
            jrLogger.info("No dir found for {} in {}", basePackage, this);
          } else {
            basePackageInfo.put(basePackage, newInfos.toArray(new PackageInfo[newInfos.size()]));
          }
        } catch (Exception e) {
          // Any failure during resolution is logged and leaves nothing stored for this package.
          jrLogger.warn("For base dir " + basePackage + " we got: " + e.getMessage(), e);
        } finally {
          sw.stop();
        }
      } else {
        // Update status of watchers for the dirs
        for (PackageInfo info : infos) {
          // Already-resolved packages only pull new change paths; the directories are not looked
          // up again.
          info.updateAddedOrChangedPaths();
        }
      }
    }
  }

  public boolean jrShouldScan(Resource res) {
    StopWatch sw = jrLogger.createStopWatch("ClassPathScanning#jrShouldScan");

    try {
      File f = jrGetFile(res);
      if (f == null) {
        return false;
      }

      // Copying the values into an array lets the loops run without iterating the shared map's
      // live view while addPackage may be adding to it.
      PackageInfo[][] infos = basePackageInfo.values().toArray(new PackageInfo[0][0]);

      for (PackageInfo[] pis : infos) {
        for (PackageInfo p : pis) {
          // The first match returns true and consumes that path, so one change answers true once.
          if (p.hasAddedOrChangedPaths(f)) {
            return true;
          }
        }
      }

      return false;
    } finally {
      sw.stop();
    }
  }

  private static File jrGetFile(Resource res) {
	// A FileSystemResource gives its file directly; other resources need a file URL, otherwise
	// null makes jrShouldScan return false.
	if (res instanceof FileSystemResource) {
	  return ((FileSystemResource) res).getFile();
	}
	
	try {
	  if (!ResourceUtils.isFileURL(res.getURL())) {
	    return null;
	  }
	  
	  return res.getFile();
	} catch (IOException e) {
	  // An I/O failure is logged and treated as "no file", so the resource is not scanned.
	  jrLogger.error(res.toString(), e);
	  return null;
	}
  }

  /**
   * One resolved directory of a base package, its watcher, and the relative paths reported as
   * changed but not yet matched.
   */
  private static class PackageInfo {
    File dir;
    Watcher watcher;
    Set<String> addedOrChangedPaths = Collections.synchronizedSet(new HashSet<String>());

    PackageInfo(File dir) {
      this.dir = dir;
      watcher = DirWatcher.make(dir, ClassFilePathFilter.INSTANCE);
    }

    /**
     * Paths accumulate across calls and leave the set only when hasAddedOrChangedPaths matches
     * them. Both hold this info's lock, so no update runs while the set is iterated.
     */
    synchronized void updateAddedOrChangedPaths() {
      addedOrChangedPaths.addAll(watcher.getAddedOrChangedPaths());
      jrLogger.info("In {} we have changed paths {}", dir, addedOrChangedPaths);
    }

    synchronized boolean hasAddedOrChangedPaths(File candidate) {
      for (final Iterator<String> it = addedOrChangedPaths.iterator(); it.hasNext(); /**/) {
        final String path = it.next();

        // Paths are relative to dir, and File.equals compares path strings, so the candidate must
        // have the same form as dir joined with the path.
        if ((new File(dir, path)).equals(candidate)) {
          it.remove();
          jrLogger.info("Found changed path {}", candidate);
          return true;
        }
      }
      return false;
    }
  }

}
