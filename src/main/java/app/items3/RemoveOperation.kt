package app.items3

/**
 * Operation to remove a range of items at given position from the adapter.
 *
 * @param position of first element of range to be removed
 * @param count of items to be removed.
 */
class RemoveOperation<Item : DecoratedItem<*>>(
    private val position: Int,
    private val count: Int
    ) : Operation<Item> {

    override suspend fun execute(
        adapter: ItemAdapter<Item>
    ) {
        // A count of 1 or less, zero included, removes exactly one item.
        if (count > 1) {
            // position is local to this adapter and becomes global by adding the items of adapters
            // before it.
            adapter.removeRange(adapter.getGlobalPosition(position), count)
        } else {
            adapter.remove(adapter.getGlobalPosition(position))
        }
    }
}
