/*
 * Builds a reporter chain for a location and a message source.
 */
package app.trace;

public interface ReporterFactory {

  ReporterChain create(Location loc, Source src);
}
