package app.items3

import com.mikepenz.fastadapter.R

/**
 * View tag keys of the list items: FastAdapter tags each bound item view with its item.
 */
object StringIds {
    /** Tag holding the [DecoratedItem] bound to a view, read by the item decorations. */
    val decoratedItem: Int = R.id.fastadapter_item

    /** Tag holding the item bound to a holder's view. */
    val ITEM: Int = R.id.fastadapter_item
}
