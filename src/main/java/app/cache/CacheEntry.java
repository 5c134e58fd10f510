package app.cache;

/**
 * Key, value and exception of one cache entry.
 *
 */
public interface CacheEntry<K, V> {

  /** Key as stored in the cache */
  K getKey();

  /** Value as stored in the cache. */
  V getValue();

  /**
   * Returns the exception associated with this entry.
   */
  Throwable getException();

}
