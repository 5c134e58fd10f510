package adapter

/**
 * defines the minimal base of an `Identifiable`
 */
public interface Identifiable {
    /**
     * A var so an IdentifiableSupport can assign it after construction.
     */
    public var identifier: Long
}
