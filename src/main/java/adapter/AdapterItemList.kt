package adapter

/**
 * small wrapper around the items list from the [ItemAdapter]: FastAdapter's item list.
 */
typealias AdapterItemList<Item> = com.mikepenz.fastadapter.IItemList<Item>
