package app.trace;

import app.trace.impl.ChainImpl;

/**
 * Part of service provider interface to chain reporters.
 *
 */
public abstract class ReporterChain {

  protected ReporterChain() { }

  /**
   * With zero arguments this still builds a chain object.
   */
  public static ReporterChain ofAll(Reporter... reporters) {
    return new ChainImpl(reporters);
  }

  public static ReporterChain none() {
    // No chain is represented by null, not by an empty chain.
    return null;
  }


  public abstract ReporterChain withLimit(int l);

  public abstract ReporterChain withOffset(int o);

  /**
   * Return normalized chain.
   */
  public abstract ReporterChain normalize();
}
