/*
 * An adapter operation that removes every item when executed.
 */
package app.items3

class ListClearer<Item : DecoratedItem<*>> : Operation<Item> {
    override suspend fun execute(adapter: ItemAdapter<Item>) {
        adapter.clear()
    }
}
