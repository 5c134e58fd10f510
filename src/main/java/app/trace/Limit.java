package app.trace;

import app.trace.impl.LimitImpl;

/**
 * Log limits, created via static factory methods.
 *
 */
public class Limit {

  protected Limit() { }

  /**
   * -1 marks an unset bound. ofMax(10) gives min -1 and max 10.
   */
  public static Limit ofMax(int max) {
    return new LimitImpl(-1, max, false); // just max
  }

  public static Limit ofMin(int min) {
    return new LimitImpl(min, -1, false); // just min
  }

  /**
   * Only this factory sets the unlimited flag.
   */
  public static Limit ofUnlimited() {
    return new LimitImpl(-1, -1, true); // unlimited
  }

  /**
   * Returns no limit ({@code null}).
   */
  public static Limit none() {
    // No limit is null, so callers must check for null.
    return  null;
  }
}
