package adapter

/**
 * Defines the hook called whenever an item gets selected, or deselected: FastAdapter's selection listener.
 */
typealias SelectionListener<Item> = com.mikepenz.fastadapter.ISelectionListener<Item>
