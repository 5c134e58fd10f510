/*
 * Shows one labelled value row, with optional start and end icons and a highlight colour for the
 * value. The title comes from label when it is set, otherwise from code used as a string resource.
 * Equality, hash code and item id each use a different set of the fields. Those sets decide when
 * the adapter treats two rows as the same item or as having the same content.
 */
package app.feed.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.items3.DecoratedItem
import app.ui.ContextUtils
import app.ui4.setTextColorRes
import com.mikepenz.fastadapter.FastAdapter

class ValueItem(
    val code: Int = 0,
    val value: String = "",
    val startIconRes: Int? = null,
    val endIconRes: Int? = null,
    val label: String? = null,
    val highlighted: Boolean = false,
    val payload: Any? = null,
) : DecoratedItem<ValueItem.ValueViewHolder>() {
    override val type: Int get() = R.id.value_item

    override val layoutRes: Int get() = R.layout.item_value

    /**
     * Uses only fields that equals also compares, so equal items always share a hash code.
     */
    override fun hashCode(): Int = ContextUtils.hashCodeOf(code, value, startIconRes, endIconRes)

    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other is ValueItem) {
            other.code == code && other.value == value && other.startIconRes == startIconRes &&
                other.endIconRes == endIconRes && hasSameContent(other)
        } else {
            false
        }
    }

    /**
     * Built from code and label only, so two rows with the same code and label get the same id
     * even when their values differ.
     */
    override fun generateId(): Long = ContextUtils.hashCodeLong(code, label)

    override fun getViewHolder(v: View) = ValueViewHolder(v)

    class ValueViewHolder(
        val containerView: View,
    ) : FastAdapter.ViewHolder<ValueItem>(containerView) {
        private val viewCache = mutableMapOf<Int, View>()

        override fun unbindView(item: ValueItem) { }

        override fun bindView(
            item: ValueItem,
            payloads: List<Any>,
        ) {
            // setText with an Int treats code as a string resource id.
            if (item.label != null) {
                (findCachedView(R.id.titleView) as TextView).text = item.label
            } else {
                (findCachedView(R.id.titleView) as TextView).setText(item.code)
            }
            (findCachedView(R.id.summaryView) as TextView).text = item.value

            // Both colours are set explicitly so a recycled holder does not keep the highlight of
            // an earlier row.
            if (item.highlighted) {
                (findCachedView(R.id.summaryView) as TextView).setTextColorRes(R.color.text_highlighted)
            } else {
                (findCachedView(R.id.summaryView) as TextView).setTextColorRes(R.color.text_primary)
            }

            // Visibility is reset on each bind. The image is set only when a resource is given.
            findCachedView(R.id.startIconView).visibility = if (item.startIconRes != null) View.VISIBLE else View.GONE
            item.startIconRes?.let { icon ->
                (findCachedView(R.id.startIconView) as ImageView).setImageResource(icon)
            }

            findCachedView(R.id.endIconView).visibility = if (item.endIconRes == null) View.GONE else View.VISIBLE
            item.endIconRes?.let { icon ->
                (findCachedView(R.id.endIconView) as ImageView).setImageResource(icon)
            }
        }

        private fun findCachedView(id: Int): View {
            return viewCache.getOrPut(id) { containerView.findViewById(id) }
        }
    }
}
