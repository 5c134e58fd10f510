package app.trace.impl;

import app.trace.Limit;

/**
 * The limit that {@link Limit}'s factories build: -1 marks an unset bound.
 */
public class LimitImpl extends Limit {

  public final int min;
  public final int max;
  public final boolean unlimited;

  public LimitImpl(int min, int max, boolean unlimited) {
    this.min = min;
    this.max = max;
    this.unlimited = unlimited;
  }
}
