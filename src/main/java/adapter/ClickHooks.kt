package adapter

/**
 * defines the public API for the hooks to define custom listeners: FastAdapter's clickable item.
 */
typealias ClickHooks<Item> = com.mikepenz.fastadapter.IClickable<Item>
