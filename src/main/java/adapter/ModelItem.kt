package adapter

/**
 * An Item defines a single object within a list view: FastAdapter's item.
 */
typealias ModelItem<VH> = com.mikepenz.fastadapter.IItem<VH>
