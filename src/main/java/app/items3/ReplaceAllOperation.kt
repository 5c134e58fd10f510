package app.items3

/**
 * Simple [Operation] to replace the complete list of items in the adapter.
 *
 * @param items to replace the current list within the adapter
 */
class ReplaceAllOperation<Item : DecoratedItem<*>>(
    private val items: List<Item>
) : Operation<Item> {

    override suspend fun execute(adapter: ItemAdapter<Item>) {
        // An equal list (List.equals) skips set, so there is no re-identification and no
        // notification.
        if(adapter.adapterItems != items) {
            adapter.set(items)
        }
    }


}
