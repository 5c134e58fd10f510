/*
 * Collects settings into a cache2k configuration and hands it to the cache2k core provider to
 * build a cache. Key and value types come either from forTypes or from the type arguments of an
 * anonymous subclass. The configuration is created on first use by any setter or by build, so
 * every setter changes the same object. build then passes that configuration, with any listeners
 * and expiry set before it, to the provider.
 */
package app.cache;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.cache2k.config.Cache2kConfig;
import org.cache2k.config.CacheType;
import org.cache2k.config.CustomizationReferenceSupplier;
import org.cache2k.event.CacheEntryOperationListener;

/**
 * Builder to create a cache instance.
 */
public class CacheBuilder<K, V> {

  /**
   * Cache configuration, created lazily by {@link #getOrCreateCache()}.
   */
  private Cache2kConfig<K, V> cache = null;

  /**
   * Stays null until getOrCreateCache first runs and fills it with the default manager.
   */
  private org.cache2k.CacheManager manager = null;

  private CacheType<K> keyType;
  private CacheType<V> valueType;

  /**
   * Constructor for subclasses; key and value types are taken from the generic superclass.
   */
  protected CacheBuilder() {
    // The result is a ParameterizedType only when called through a generic subclass such as new
    // CacheBuilder<String, Integer>() {}; a raw subclass yields a plain Class and fails the check
    // below.
    Type t = getClass().getGenericSuperclass();

    if (!(t instanceof ParameterizedType)) {
      throw new IllegalArgumentException("Use Cache2kBuilder.forUnknownTypes(), to construct a builder with no key and value types");
    }

    ParameterizedType pt = (ParameterizedType) t;
    Type[] args = pt.getActualTypeArguments();
    keyType = (CacheType<K>) CacheType.of(args[0]);
    valueType = (CacheType<V>) CacheType.of(args[1]);
    // Both arguments resolving to Object carry no type information, so this is rejected too; one
    // Object argument alone is accepted.
    if (Object.class.equals(keyType.getType()) &&
        Object.class.equals(valueType.getType())) {
      throw new IllegalArgumentException("Use Cache2kBuilder.forUnknownTypes(), to construct a builder with no key and value types");
    }
  }

  /** Either get the underlying cache implementation or construct a fresh one */
  @SuppressWarnings("unchecked")
  private Cache2kConfig<K, V> getOrCreateCache() {
    if (cache == null) {
      if (manager == null) {
        manager = CacheManager.getDefault();
      }
      // The provider's default configuration for this manager, with an unchecked cast to the
      // builder's types.
      cache = (Cache2kConfig<K, V>) CacheManager.provider.getDefaultConfig(manager);
      CacheType<K> _k = keyType;
      if (_k != null) {
        cache.setKeyType(keyType);
      }
      CacheType<V> _v = valueType;
      if (_v != null) {
        cache.setValueType(valueType);
      }
    }
    return cache;
  }

  /**
   * Used by forTypes; the types are given directly, so no subclass is needed.
   */
  private CacheBuilder(CacheType<K> _k, CacheType<V> _v) {
    keyType = _k;
    valueType = _v;
  }

  public static <K, V> CacheBuilder<K, V> forTypes(Class<K> k, Class<V> v) {
    return new CacheBuilder<K, V>(CacheType.of(k), CacheType.of(v));
  }

  private static <T> CustomizationReferenceSupplier<T> wrap(T o) {
    // A null listener yields null here, so addListener(null) adds a null entry to the listener
    // collection.
    if (o == null) {
      return null;
    }
    return new CustomizationReferenceSupplier<T>(o);
  }

  public final CacheBuilder<K,V> addListener(final CacheEntryOperationListener<K,V> l) {
    getOrCreateCache().getListeners().add(wrap(l));
    return this;
  }

  public final org.cache2k.Cache<K, V> build() {
    return CacheManager.provider.createCache(manager, getOrCreateCache());
  }

  /**
   * Sets expire after write; for example 1500 becomes a Duration of 1.5 seconds.
   */
  public final CacheBuilder<K, V> setExpiry(final long millis) {
    getOrCreateCache().setExpireAfterWrite(Duration.ofMillis(millis));
    return this;
  }

  /**
   * If true, entries in cache are eternal.
   */
  public final CacheBuilder<K, V> setEternal(final boolean flag) {
    getOrCreateCache().setEternal(flag);
    return this;
  }

  public final CacheBuilder<K, V> setExpiryDuration(long v, TimeUnit u) {
    // Converts through milliseconds, so finer parts are dropped: 1500 microseconds becomes 1 ms
    // and 999 microseconds becomes 0.
    getOrCreateCache().setExpireAfterWrite(Duration.ofMillis(u.toMillis(v)));
    return this;
  }
}
