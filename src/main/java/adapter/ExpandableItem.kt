package adapter

/**
 * Defines the base of an ExpandableItem to provide subItems rendered in the main RV: FastAdapter's parent item.
 */
typealias ExpandableItem<VH> = com.mikepenz.fastadapter.IParentItem<VH>
