/*
 * Wraps a lambda that creates a view as a feed row. createView calls the lambda instead of
 * inflating a layout, so layoutRes is 0 and the holder binds nothing. The item id comes from the
 * lambda's hashCode.
 */
package app.feed.item

import adapter.ItemAdapter
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.items3.DecoratedItem
import res.ItemTypeIds

class ViewItem(private val viewCreator : () -> View) : DecoratedItem<ViewItem.ViewItemHolder>() {

    class ViewItemHolder(itemView: View) : ItemAdapter.ViewHolder<ViewItem>(itemView) {


        override fun bindView(item: ViewItem, payloads: List<Any>) {}

        override fun unbindView(item: ViewItem) {}
    }

    /**
     * The view comes from the lambda alone, and ctx and parent are not used.
     */
    override fun createView(ctx: Context, parent: ViewGroup?): View {
        return viewCreator()
    }

    override val layoutRes: Int get() {
        return 0
    }

    override val type: Int get() {
        return ItemTypeIds.VIEW_ITEM_TYPE
    }

    override fun generateId(): Long = viewCreator.hashCode().toLong()

    override fun getViewHolder(itemView: View): ViewItemHolder {
        return ViewItemHolder(itemView)
    }

    /**
     * The row with the shadow under it that sets it apart from the rows below.
     */
    fun withDecoration(): DecoratedItem<ViewItemHolder> = bottomShadow(true)
}
