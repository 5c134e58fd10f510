package adapter

/**
 * defines the bases for an [ItemList]: FastAdapter's adapter of one item list.
 */
typealias ItemList<Item> = com.mikepenz.fastadapter.IAdapter<Item>
