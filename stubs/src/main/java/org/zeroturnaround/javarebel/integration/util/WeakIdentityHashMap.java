/* Stand-in for the host agent's SDK (not the real host): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map whose keys are compared by identity and held weakly. */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private final Map<Ref<K>, V> map = new HashMap<Ref<K>, V>();
  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

  public V put(K key, V value) {
    expunge();
    return map.put(new Ref<K>(key, queue), value);
  }

  public V get(Object key) {
    expunge();
    return map.get(new Ref<Object>(key, null));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Ref<Object>(key, null));
  }

  public V remove(Object key) {
    expunge();
    return map.remove(new Ref<Object>(key, null));
  }

  public int size() {
    expunge();
    return map.size();
  }

  public void clear() {
    map.clear();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    final List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>();
    for (Map.Entry<Ref<K>, V> e : map.entrySet()) {
      K key = e.getKey().get();
      if (key != null) {
        entries.add(new SimpleEntry<K, V>(key, e.getValue()));
      }
    }
    return new AbstractSet<Map.Entry<K, V>>() {
      public Iterator<Map.Entry<K, V>> iterator() {
        final Iterator<Map.Entry<K, V>> it = entries.iterator();
        return new Iterator<Map.Entry<K, V>>() {
          private Map.Entry<K, V> last;

          public boolean hasNext() {
            return it.hasNext();
          }

          public Map.Entry<K, V> next() {
            return last = it.next();
          }

          public void remove() {
            it.remove();
            WeakIdentityHashMap.this.remove(last.getKey());
          }
        };
      }

      public int size() {
        return entries.size();
      }
    };
  }

  private void expunge() {
    for (Object ref; (ref = queue.poll()) != null;) {
      map.remove(ref);
    }
  }

  private static class Ref<T> extends WeakReference<T> {
    private final int hash;

    Ref(T referent, ReferenceQueue<? super T> queue) {
      super(referent, queue);
      hash = System.identityHashCode(referent);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      return o instanceof Ref && get() != null && get() == ((Ref<?>) o).get();
    }
  }
}
