package adapter

/**
 * Defines the hooks an [ItemAdapter] calls for its events: FastAdapter's adapter extension.
 */
typealias AdapterEventListener<Item> = com.mikepenz.fastadapter.IAdapterExtension<Item>
