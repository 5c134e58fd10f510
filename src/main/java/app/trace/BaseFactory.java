/*
 * Abstract base that adds nothing to ReporterFactory; subclasses still implement create.
 */
package app.trace;

public abstract class BaseFactory implements ReporterFactory {
}
