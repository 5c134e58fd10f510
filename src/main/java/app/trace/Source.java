/*
 * Pairs a message's text with the Reporter it belongs to.
 */
package app.trace;

public interface Source {

  CharSequence getMessage();

  Reporter getReporter();
}
