package app.cache;

import java.util.EventListener;

/**
 * Listeners tag interface.
 *
 */
public interface CacheListener extends EventListener { }
