package adapter

/**
 * FastAdapter's base adapter of one item list.
 */
typealias AbstractAdapterItem<Item> = com.mikepenz.fastadapter.AbstractAdapter<Item>
