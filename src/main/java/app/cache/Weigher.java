package app.cache;

/**
 * Computes the weight for a given key/value pair.
 *
 */
public interface Weigher<K, V> {

  /**
   * Called with one entry's key and value. The result is an int weight.
   */
  int weigh(K o, V o2);

}
