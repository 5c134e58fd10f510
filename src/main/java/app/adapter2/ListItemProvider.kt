package app.adapter2

/**
 * Keeps the given list itself, not a copy; positions are absolute: FastAdapter's default item list.
 */
typealias ListItemProvider<Item> = com.mikepenz.fastadapter.utils.DefaultItemListImpl<Item>
