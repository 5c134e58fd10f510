package adapter

/**
 * Defines the basic interface to marry an value setter for the identifier with the identify call: FastAdapter's id distributor.
 */
typealias IdentifiableSupport<T> = com.mikepenz.fastadapter.IIdDistributor<T>
