/*
 * Adds the items at the end of the adapter when insertIndex is negative, otherwise at the global
 * position that getGlobalPosition gives for that index.
 */
package app.items3

class InsertOperation<Item : DecoratedItem<*>>(items: List<Item>, private val insertIndex: Int) :
    Operation<Item> {
    private val items: List<Item> = items

    override suspend fun execute(adapter: ItemAdapter<Item>) {
        if (insertIndex < 0) {
            adapter.add(items)
        } else {
            adapter.add(adapter.getGlobalPosition(insertIndex), items)
        }
    }
}
