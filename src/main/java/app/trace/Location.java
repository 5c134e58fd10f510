package app.trace;

/**
 * getIndex counts characters across the full text. getColumn counts within the line that getOffset
 * names.
 */
public interface Location {
  /**
   * Whether this location is special or not.
   */
  boolean isSpecial();

  /**
   * How much text to hilight in line
   */
  int getLength();

  /**
   * @return column in offset line
   */
  int getColumn();

  Reporter getReporter();

  /**
   * Return line offset.
   */
  int getOffset();

  /**
   * Return char offset in full text.
   */
  int getIndex();

  /**
   * Return CharSequence of line itself.
   */
  CharSequence getLine();
}
