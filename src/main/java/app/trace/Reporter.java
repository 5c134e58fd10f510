package app.trace;

import app.filter.LogFilter;
import app.events.Event;

/**
 * Service provider interface for log messages.
 *
 */
public interface Reporter {

  /**
   * Emit log message to tracer.
   */
  void report(Event ev);

  /**
   * Whether messages can be logged.
   */
  boolean isEnabled();

  /**
   * Flush pending output.
   */
  void flush();

  /**
   * Whether log message can be emitted using log filter.
   */
  boolean isLoggable(LogFilter f);

  /**
   * Whether reporter is currently active.
   */
  boolean isActive();

  /**
   * Return filter that is associated with reporter.
   */
  LogFilter getFilter();

  /**
   * Return log limits for the given location.
   */
  Limit evaluate(Location loc);

  /**
   * Write a character sequence.
   */
  void write(CharSequence s);


}
