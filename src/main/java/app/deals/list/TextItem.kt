/*
 * Shows a CharSequence in a row whose root view is itself a TextView, with equal top and bottom
 * padding given in dp and converted to pixels on bind. The item also holds a mutable decorations
 * value, and containsDecoration delegates to DecorationDiff.replaceDecorations. unbindView sets
 * the vertical padding back to zero and keeps start and end.
 */
package app.deals.list

import adapter.ItemAdapter
import android.view.View
import android.widget.TextView
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.items3.DecorationDiff
import app.ui.dpToPx

class TextItem(
    private val content: CharSequence,
    private val paddingDp: Int,
    override var decorations: Decorations,
) : DecoratedItem<TextItem.TextViewHolder>(), DecorationHolder {

    private val typeRes = ItemConstants.textType

    override val layoutRes = LayoutIds.textItem

    override val type get() = typeRes

    override fun getViewHolder(v: View) = TextViewHolder(v)

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    class TextViewHolder(itemView: View) : ItemAdapter.ViewHolder<TextItem>(itemView) {

        // The layout's root must be a TextView; otherwise this cast throws when the holder is
        // created.
        private val textView: TextView = itemView as TextView

        override fun bindView(item: TextItem, payloads: List<Any>) {
            textView.text = item.content
            // Start and end padding are read back unchanged, so only the vertical padding moves.
            // For example, paddingDp = 8 puts dpToPx(8) pixels on both top and bottom.
            textView.setPaddingRelative(
                textView.paddingStart,
                item.paddingDp.dpToPx(textView.resources),
                textView.paddingEnd,
                item.paddingDp.dpToPx(textView.resources),
            )
        }

        override fun unbindView(item: TextItem) {
            textView.setPaddingRelative(textView.paddingStart, 0, textView.paddingEnd, 0)
        }
    }
}
