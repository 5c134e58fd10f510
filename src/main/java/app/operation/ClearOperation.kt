/*
 * Empties the whole item list; the paging argument is not used.
 */
package app.operation

import adapter.MutableItemList
import app.items3.DecoratedItem

class ClearOperation<Item : DecoratedItem<*>> : Operation<Item> {

    override suspend fun apply(list: MutableItemList<Item, Item>, paging: Paging<Item>) {
        list.clear()
    }

}
