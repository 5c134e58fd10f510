package app.items3

class InsertOperation<Item : DecoratedItem<*>>(items: List<Item>, private val insertIndex: Int) :
    Operation<Item> {
    private val items: List<Item> = items

    /**
     * A negative insertIndex appends. Otherwise the local index is mapped to a global position
     * first.
     */
    override suspend fun apply(adapter: ItemAdapter<Item>) {
        if (insertIndex < 0) {
            adapter.addAll(items)
        } else {
            adapter.insertAll(
                globalPosition = adapter.toGlobalPosition(insertIndex),
                items = items
            )
        }
    }
}
