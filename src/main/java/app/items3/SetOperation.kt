package app.items3

/**
 * Simple operation to replace an item within the adapter at the given position.
 *
 * @param item to replace the item at given position within adapter
 * @param position of the item within the adapter that should be replaced with this item
 */
class SetOperation<Item : DecoratedItem<*>>(
    private val item: Item,
    private val position: Int
) : Operation<Item> {

    override suspend fun execute(adapter: ItemAdapter<Item>) {
        // position is local. For example, with 3 items before this adapter, 2 becomes global 5.
        adapter.set(adapter.getGlobalPosition(position), item)
    }
}
