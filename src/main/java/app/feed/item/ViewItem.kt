package app.feed.item

import adapter.ItemAdapter
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.items3.DecoratedItem
import res.ItemTypeIds

class ViewItem(private val viewCreator : () -> View) : DecoratedItem<ViewItem.ViewItemHolder>() {

    class ViewItemHolder(itemView: View) : ItemAdapter.ItemHolder<ViewItem>(itemView) {


        override fun bindItem(item: ViewItem, payloads: List<Any>) {}

        override fun unbindItem(item: ViewItem) {}
    }

    /**
     * The view comes from viewCreator, not from a layout, and ctx and parent are not passed to it.
     */
    override fun createView(ctx: Context, parent: ViewGroup?): View {
        return viewCreator()
    }

    /**
     * Returns 0 because no layout is inflated.
     */
    override fun getLayoutId(): Int    {
        return 0
    }

    override fun getType(): Int {
        return ItemTypeIds.VIEW_ITEM_TYPE
    }

    /**
     * The id follows the lambda instance, so reusing one lambda keeps the id stable.
     */
    override fun generateId(): Long = viewCreator.hashCode().toLong()

    override fun createViewHolder(itemView: View): ViewItemHolder {
        return ViewItemHolder(itemView)
    }
}
