/*
 * Gives Reporter no-op defaults: report, flush and write do nothing and the three boolean checks
 * return false; getFilter and evaluate stay abstract.
 */
package app.trace;

import app.filter.LogFilter;
import app.events.Event;

public abstract class BaseReporter implements Reporter {

  @Override
  public void report(Event ev) { }

  @Override
  public boolean isEnabled() { return false; }

  @Override
  public void flush() { }

  @Override
  public boolean isLoggable(LogFilter f) { return false; }

  @Override
  public boolean isActive() { return false; }

  @Override
  public void write(CharSequence s) { }
}
