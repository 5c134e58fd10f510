package app.cache;

import java.io.Closeable;
import java.util.Properties;

import org.cache2k.spi.Cache2kCoreProvider;
import app.spi.ServiceProvider;

public abstract class CacheManager implements Closeable {

  /** Cache engine provider implementation. */
  protected static final Cache2kCoreProvider provider = ServiceProvider.load(Cache2kCoreProvider.class);

  public static CacheManager getDefault() {
    final Cache2kCoreProvider prov = provider;
    ClassLoader l = prov.f();
    return prov.d(l, prov.b(l));
  }

  /**
   * Sets the default name through the provider for the class loader the provider supplies.
   */
  public static void setDefaultName(final String v) {
    final Cache2kCoreProvider prov = provider;
    ClassLoader l = prov.f();
    prov.c(l, v);
  }

  public abstract ClassLoader getClassLoader();

  public abstract Properties getProperties();

  public abstract String getName();

  /** Whether this is the default manager. */
  public abstract boolean isDefault();

}
