/*
 * A plain text header row whose identity is its title. Equality, hash and id all come from the
 * title, so two headers with equal titles count as the same item.
 */
package app.feed.item

import android.view.View
import android.widget.TextView
import app.items3.DecoratedItem
import app.res.R
import com.mikepenz.fastadapter.FastAdapter

open class HeaderItem(val title: CharSequence) : DecoratedItem<HeaderItem.HeaderHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_header

    override fun equals(other: Any?) = when {
        other === this -> true
        other is HeaderItem -> title == other.title
        else -> false
    }

    override fun hashCode() = title.hashCode()

    /**
     * The id is the title's hash widened to Long, so different titles whose hashes collide get the
     * same id.
     */
    override fun generateId() = hashCode().toLong()

    override val type: Int
        get() = R.id.headerItem

    override fun getViewHolder(v: View) = HeaderHolder(v)

    override fun toString() = "HeaderItem(title=$title)"

    class HeaderHolder(view: View) : FastAdapter.ViewHolder<HeaderItem>(view) {

        /**
         * The layout root must be a TextView for this cast to succeed.
         */
        override fun bindView(item: HeaderItem, payloads: List<Any>) {
            (itemView as TextView).text = item.title
        }

        override fun unbindView(item: HeaderItem) {
        }
    }
}
