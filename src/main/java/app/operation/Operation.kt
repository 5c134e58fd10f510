/*
 * Defines a suspending change that is applied to a mutable item list together with its paging,
 * plus factories that pick the concrete change. Empty inputs become a no-op or a clear instead of
 * a real operation.
 */
package app.operation

import adapter.MutableItemList
import app.items3.DecoratedItem

interface Operation<Item : DecoratedItem<*>> {

    suspend fun apply(list: MutableItemList<Item, Item>, paging: Paging<Item>)

    companion object {

            fun <Item : DecoratedItem<*>> createClear(): Operation<Item> {
                @Suppress("UNCHECKED_CAST")
                return ClearOperation<Item>()
            }

            // The default of -1, or any negative position, appends. An empty batch yields the
            // no-op.
            fun <Item : DecoratedItem<*>> createAdd(items: List<Item>, position: Int = -1):
                    Operation<Item> {
                return if (items.isEmpty()) {
                    createNoOp()
                } else {
                    AddOperation(items, position)
                }
            }

            fun <Item : DecoratedItem<*>> createNoOp(): Operation<Item> {
                @Suppress("UNCHECKED_CAST")
                return NoOperation as Operation<Item>
            }

            fun <Item : DecoratedItem<*>> createDiffUpdate(
                items: List<Item>,
                anchor: Item?,
                count: Int
            ): Operation<Item> {
                return if (items.isEmpty()) {
                    createNoOp()
                } else {
                    DiffUpdateOperation(items, anchor, count)
                }
            }

            // Negative positions are rejected here. The index is not checked against the list
            // size.
            fun <Item : DecoratedItem<*>> createSet(item: Item, position: Int): Operation<Item> {
                require(position >= 0) {("Position must be >= 0")}
                return SetOperation(item, position)
            }

            // Replaces the whole list. Empty input clears it. Otherwise a diff covers the full
            // range, because a null anchor starts at 0 and a count of -1 reaches the end.
            fun <Item : DecoratedItem<*>> createFromItems(items: List<Item>): Operation<Item> {
                return if (items.isEmpty()) {
                    createClear()
                } else {
                    createDiffUpdate(items, null, -1)
                }
            }
    }

}
