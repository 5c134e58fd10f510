package app.adapter2

/**
 * An item list bound to its adapter, silent while inactive: FastAdapter's item list base.
 */
typealias AdapterHolder<Item> = com.mikepenz.fastadapter.utils.DefaultItemList<Item>
