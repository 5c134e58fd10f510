/*
 * A list row with no bound data: its holder binds and unbinds nothing, so only its layout shows.
 * buildItemsForList inserts it as the unread marker. Its decorations can be replaced through
 * DecorationHolder, like the other rows.
 */
package app.chat3

import com.mikepenz.fastadapter.FastAdapter
import android.view.View
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.items3.DecorationDiff
import messenger.IdRes
import messenger.IntRes

internal class PlaceholderItem(
    override var decorations: Decorations = Decorations()
) : DecoratedItem<PlaceholderItem.PlaceholderHolder>(), DecorationHolder {
    override val type: Int = IdRes.placeholderType
    override val layoutRes: Int = IntRes.placeholderLayout

    override fun getViewHolder(v: View): PlaceholderHolder {
        return PlaceholderHolder(v)
    }

    /**
     * Returns whatever DecorationDiff.replaceDecorations reports, and the factory's callers ignore
     * it.
     */
    override fun containsDecoration(decorations: Decorations): Boolean {
        return DecorationDiff.replaceDecorations(this, decorations)
    }

    class PlaceholderHolder(view: View) : FastAdapter.ViewHolder<PlaceholderItem>(view) {
        override fun bindView(item: PlaceholderItem, payloads: List<Any>) = Unit

        override fun unbindView(item: PlaceholderItem) = Unit
    }
}
