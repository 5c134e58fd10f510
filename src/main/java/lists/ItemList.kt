package lists

/** The list of model items a screen fills and diffs: [app.items3.ItemAdapter]. */
typealias ItemList<Item> = app.items3.ItemAdapter<Item>
