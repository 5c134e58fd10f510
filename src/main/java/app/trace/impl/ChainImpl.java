package app.trace.impl;

import app.trace.Reporter;
import app.trace.ReporterChain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A chain of reporters in the order given; the limit keeps the first reporters, the offset skips them.
 */
public class ChainImpl extends ReporterChain {

  private final List<Reporter> reporters;

  public ChainImpl(Reporter... reporters) {
    this.reporters = new ArrayList<>(Arrays.asList(reporters));
  }

  private ChainImpl(List<Reporter> reporters) {
    this.reporters = reporters;
  }

  @Override
  public ReporterChain withLimit(int l) {
    return new ChainImpl(new ArrayList<>(reporters.subList(0, Math.max(0, Math.min(l, reporters.size())))));
  }

  @Override
  public ReporterChain withOffset(int o) {
    return new ChainImpl(new ArrayList<>(reporters.subList(Math.max(0, Math.min(o, reporters.size())), reporters.size())));
  }

  /**
   * The same chain without missing or repeated reporters.
   */
  @Override
  public ReporterChain normalize() {
    LinkedHashSet<Reporter> unique = new LinkedHashSet<>(reporters);
    unique.remove(null);
    return new ChainImpl(new ArrayList<>(unique));
  }
}
