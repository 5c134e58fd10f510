/*
 * Adds a batch of items to the list, appending when the position is negative and inserting at that
 * index otherwise.
 */
package app.operation

import adapter.MutableItemList
import app.items3.DecoratedItem

class AddOperation<Item : DecoratedItem<*>>(
    private val items: List<Item>,
    private val position: Int
) : Operation<Item> {

    override suspend fun apply(list: MutableItemList<Item, Item>, paging: Paging<Item>) {
        if (position < 0) {
            list.addAll(items)
        } else {
            list.insertAll(position, items)
        }
    }

}
