/*
 * Shows one list row with the comment count followed by a fixed word. The item supplies the view
 * type and layout, and its view holder treats the whole item view as a TextView and writes the
 * count into it on bind.
 */
package app.chat3

import android.view.View
import android.widget.TextView
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import messenger.IdRes
import messenger.IntRes

class CommentCountItem(private val commentCount: Int) : DecoratedItem<CommentCountItem.CommentCountViewHolder>() {
    override val type: Int get() = IdRes.comment_count_item
    override val layoutRes: Int get() = IntRes.item_comment_count

    override fun getViewHolder(v: View) = CommentCountViewHolder(v)

    class CommentCountViewHolder(itemView: View) : FastAdapter.ViewHolder<CommentCountItem>(itemView) {
        // The cast fails unless the root view of the item_comment_count layout is a TextView.
        private val textView = (itemView as TextView)

        override fun bindView(item: CommentCountItem, payloads: List<Any>) {
            textView.text = "${item.commentCount} комментариев"
        }

        override fun unbindView(item: CommentCountItem) {
        }
    }
}
