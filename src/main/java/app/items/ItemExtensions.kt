/*
 * Casts a view holder's bound item to its declared item type.
 */
package app.items

import adapter.ItemAdapter
import app.items3.DecoratedItem

fun <Item: DecoratedItem<*>> ItemAdapter.ViewHolder<Item>.unwrapItem(): Item =
    ItemAdapter.getHolderItem(this) as Item
