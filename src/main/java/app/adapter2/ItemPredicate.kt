package app.adapter2

import adapter.ItemList
import adapter.ModelItem

/**
 * Single-method test on an item at a position, usable as a lambda.
 */
fun interface ItemPredicate<Item : ModelItem<*>> {
    fun matches(adapterItems: ItemList<Item>, position: Int, item: Item, tag: Int): Boolean
}
