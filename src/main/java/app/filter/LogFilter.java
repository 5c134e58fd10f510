package app.filter;

/**
 * Decides which log messages a reporter may emit (see {@link app.trace.Reporter#isLoggable}).
 */
public interface LogFilter {
}
