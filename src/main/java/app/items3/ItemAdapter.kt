package app.items3

/**
 * The list of items a [ListDataSource] fills and its operations edit: FastAdapter's item adapter,
 * added to a FastAdapter at an order. Positions it takes are global (see getGlobalPosition).
 */
typealias ItemAdapter<Item> = com.mikepenz.fastadapter.adapters.ItemAdapter<Item>
