package app.adapter2

/**
 * Gives an identifier to items that have none (-1) and keeps the others: FastAdapter's id distributor base.
 */
typealias AbstractItemIdentifier<I> = com.mikepenz.fastadapter.utils.DefaultIdDistributor<I>
