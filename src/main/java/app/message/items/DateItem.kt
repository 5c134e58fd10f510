/*
 * A decorated list row that shows one date, formatted by DateFormatter with the row's context. Its
 * decorations are replaced through DecorationDiff.
 */
package app.message.items

import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.ui.DateFormatter
import messenger.IdRes
import messenger.IntRes
import org.joda.time.DateTime

class DateItem(
    val date: DateTime,
    decorations: Decorations = Decorations()
) : DecoratedItem<DateItem.DateHolder>(), DecorationHolder {

    override var decorations: Decorations = decorations
    override val layoutRes: Int = IntRes.g
    override val type: Int = IdRes.G
    /**
     * The id is the date's epoch milliseconds, so two rows for the same instant get the same id.
     */
    override fun generateId(): Long = date.millis
    override fun getViewHolder(v: View): DateHolder = DateHolder(v)
    override fun containsDecoration(o: Decorations) = DecorationDiff.replaceDecorations(this, o)

    class DateHolder(view: View): FastAdapter.ViewHolder<DateItem>(view) {
        private val dateText = view.findViewById<TextView>(IdRes.n)

        override fun bindView(item: DateItem, payloads: List<Any>) {
            dateText.text = DateFormatter.formatDate(item.date, itemView.context)
        }

        // Nothing to release here: bindView only sets text, and the next bind overwrites it.
        override fun unbindView(item: DateItem) {
        }
    }
}
