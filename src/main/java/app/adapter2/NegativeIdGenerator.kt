package app.adapter2

/**
 * Hands out negative identifiers to items that have none: FastAdapter's default id distributor.
 */
typealias NegativeIdGenerator<I> = com.mikepenz.fastadapter.utils.DefaultIdDistributorImpl<I>
