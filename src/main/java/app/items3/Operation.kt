/*
 * Defines a suspendable edit of an ItemAdapter and factory functions that choose the
 * implementation from their arguments. Factories taking a list mostly return the shared
 * NoOpOperation for an empty one instead of building an operation.
 */
package app.items3

interface Operation<Item : DecoratedItem<*>> {

    /**
     * Execute this operation with given adapter.
     *
     * @param adapter to be modified using this operation
     */
    suspend fun execute(adapter: ItemAdapter<Item>)

    /**
     * Singleton Factory for operation instance creation.
     */
    companion object {

        // One NoOpOperation object serves every Item type through an unchecked cast, so no new
        // instance is made per call.
        @Suppress("UNCHECKED_CAST")
        fun <Item : DecoratedItem<*>> empty(): Operation<Item> =
            NoOpOperation as Operation<Item>

        fun <Item : DecoratedItem<*>> clear(): Operation<Item> =
            ListClearer()

        // The default pos of -1 reaches InsertOperation unchanged.
        fun <Item : DecoratedItem<*>> insert(items: List<Item>, pos: Int = -1): Operation<Item> =
            if (items.isEmpty()) {
                empty()
            } else {
                InsertOperation(items, pos)
            }

        // Unlike replace, an empty list here gives a ListClearer rather than the no-op.
        fun <Item : DecoratedItem<*>> replaceItems(items: List<Item>): Operation<Item> =
            if (items.isEmpty()) {
                clear()
            } else {
                // The list is known non-empty here, so replace builds a DiffUpdateOperation with
                // no existing item and previousPosition -1.
                replace(items, null, -1)
            }

        fun <Item : DecoratedItem<*>> insertItem(item: Item, position: Int): Operation<Item> =
            InsertOperation(listOf(item), position)

        /**
         * Replace the list of items with given list.
         * Prefer changes are calculated.
         */
        fun <Item : DecoratedItem<*>> replace(
            items: List<Item>,
            existing: Item?,
            previousPosition: Int
        ): Operation<Item> =
            if (items.isEmpty()) {
                empty()
            } else {
                // Passes -1 as the offset and previousPosition in the slot that replaceRange fills
                // with its range.
                DiffUpdateOperation(
                    items,
                    existing,
                    -1,
                    previousPosition
                )
            }

        // No empty-list check: an empty list still yields a DiffUpdateOperation.
        fun <Item : DecoratedItem<*>> replaceRange(
            items: List<Item>,
            offset: Int,
            range: Int
        ): Operation<Item> =
            DiffUpdateOperation(
                items,
                null,
                offset,
                range
            )

        fun <Item : DecoratedItem<*>> replaceAll(items: List<Item>): Operation<Item> =
            if (items.isEmpty()) {
                empty()
            } else {
                ReplaceAllOperation(items)
            }

        // Position is checked at creation, so a negative value throws here rather than when the
        // operation executes.
        fun <Item : DecoratedItem<*>> set(item: Item, pos: Int): Operation<Item> {
            if (pos < 0) {
                throw IllegalArgumentException("Position must be >= 0")
            }
            return SetOperation(item, pos)
        }

        fun <Item : DecoratedItem<*>> remove(pos: Int, count: Int = 1): Operation<Item> =
            RemoveOperation(pos, count)
    }
}
