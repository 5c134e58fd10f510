/*
 * Declares the app's cache operations: single and bulk reads and writes, conditional insert and
 * replace, running an entry processor on one key, iteration, a concurrent map view, and access to
 * the cache2k config, the owning manager and the closed state.
 */
package app.cache;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.cache2k.config.Cache2kConfig;
import org.cache2k.processor.EntryProcessor;

public interface Cache<K, V>
    extends Closeable{

  boolean replaceIf(K k, V newValue, V expectedCurrentValue);

  /**
   *  Execute an action on the entry with the specified key.
   */
  <R> R invoke(K key, EntryProcessor<K, V, R> entryProcessor);


  boolean insertIfAbsent(K k, V v);

  Cache2kConfig<K, V> getConfig();

  CacheManager getCacheManager();

  Iterable<CacheEntry<K, V>> entries();

  void clear();

  /**
   * Redeclaring close without a throws clause means callers need no IOException handling.
   */
  @Override
  void close();

  boolean containsKey(K key);

  V get(K key);

  String getName();

  boolean isClosed();

  ConcurrentMap<K, V> asMap();

  void put(K key, V value);

  void putAll(Map<? extends K, ? extends V> map);

  Map<K, V> getAll(Iterable<? extends K> keys);

  void remove(K key);

  V getAndRemove(K key);

}
