package app.chat3

import adapter.ItemAdapter
import android.view.View
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.items3.replaceDecorations
import messenger.IdRes
import messenger.IntRes

/**
 * The unread divider row inserted by buildItemsForList. It carries no data, so bind and unbind do
 * nothing.
 */
internal class PlaceholderItem(
    override var decorations: Decorations = Decorations()
) : DecoratedItem<PlaceholderItem.PlaceholderHolder>(), DecorationHolder {
    override val type: Int = IdRes.placeholderType
    override val layoutId: Int = IntRes.placeholderLayout

    override fun createViewHolder(v: View): PlaceholderHolder {
        return PlaceholderHolder(v)
    }

    /**
     * As a DecorationHolder it can take the bottom padding buildItemsForList gives the front row.
     */
    override fun containsDecoration(decorations: Decorations): Boolean {
        return replaceDecorations(this, decorations)
    }

    class PlaceholderHolder(view: View) : ItemAdapter.ItemHolder<PlaceholderItem>(view) {
        override fun bind(item: PlaceholderItem, payloads: List<Any>) = Unit

        override fun unbind(item: PlaceholderItem) = Unit
    }
}
