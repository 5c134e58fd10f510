/*
 * Static helpers use the cache2k core provider and its default class loader to fetch the default
 * manager or change the name it is looked up by. Subclasses describe a manager through its class
 * loader, properties, name and default flag.
 */
package app.cache;

import java.io.Closeable;
import java.util.Properties;

import org.cache2k.spi.Cache2kCoreProvider;

public abstract class CacheManager implements Closeable {

  /** Cache engine provider implementation. */
  protected static final Cache2kCoreProvider provider = org.cache2k.CacheManager.PROVIDER;

  public static org.cache2k.CacheManager getDefault() {
    final Cache2kCoreProvider prov = provider;
    ClassLoader l = prov.getDefaultClassLoader();
    return prov.getManager(l, prov.getDefaultManagerName(l));
  }

  public static void setDefaultName(final String v) {
    final Cache2kCoreProvider prov = provider;
    ClassLoader l = prov.getDefaultClassLoader();
    // getDefault reads the name through getDefaultManagerName for this same loader, so later
    // getDefault calls are the ones this reaches.
    prov.setDefaultManagerName(l, v);
  }

  public abstract ClassLoader getClassLoader();

  public abstract Properties getProperties();

  public abstract String getName();

  /** Whether this is the default manager. */
  public abstract boolean isDefault();

}
