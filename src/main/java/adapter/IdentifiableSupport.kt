package adapter

import app.adapter2.NegativeIdGenerator

/**
 * Defines the basic interface to marry an value setter for the identifier with the identify call
 */
public interface IdentifiableSupport<T : Identifiable> {
    /**
     * Set an identifier for this item
     *
     * @param item the item which should get an identifier set
     */
    public fun identify(item: T): T

    /**
     * Set an identifier foreach item in the list
     *
     * @param items the items which should get an identifier set
     */
    public fun identifyAll(items: List<T>): List<T>

    /**
     * @param item the item for which we want to get the identifier
     *
     * @return the identifier of the item
     */
    public fun identifierOf(item: T): Long

    public companion object {
        /**
         * Declared with an out projection, so callers must cast it to a concrete type before
         * calling identify or identifierOf.
         */
        @JvmField
        public val DEFAULT_INSTANCE: IdentifiableSupport<out Identifiable> = NegativeIdGenerator()
    }
}
