package adapter

/**
 * An item which is both an [ExpandableItem] and a [SubItem]: FastAdapter's expandable item.
 */
typealias ExpandableSubItem<VH> = com.mikepenz.fastadapter.IExpandable<VH>
