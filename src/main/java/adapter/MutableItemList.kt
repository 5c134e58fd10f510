package adapter

/**
 * defines the base of a mutable [ItemList]: FastAdapter's item adapter.
 */
typealias MutableItemList<Model, Item> = com.mikepenz.fastadapter.IItemAdapter<Model, Item>
