/*
 * Overwrites the element at one fixed index with a single item through the list's indexed set.
 */
package app.operation

import adapter.MutableItemList
import app.items3.DecoratedItem

class SetOperation<Item : DecoratedItem<*>>(
    private val item: Item,
    private val position: Int
) : Operation<Item> {

    override suspend fun apply(list: MutableItemList<Item, Item>, paging: Paging<Item>) {
        list[position] = item
    }

}
