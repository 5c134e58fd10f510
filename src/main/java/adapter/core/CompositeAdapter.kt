package adapter.core

/** The adapter that holds several item adapters and the event hooks: [adapter.ItemAdapter]. */
typealias CompositeAdapter<Item> = adapter.ItemAdapter<Item>
