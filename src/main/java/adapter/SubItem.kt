package adapter

/**
 * Defines the base of an ListItem to be used as subItem of an ExpandableItem: FastAdapter's sub item.
 */
typealias SubItem<VH> = com.mikepenz.fastadapter.ISubItem<VH>
