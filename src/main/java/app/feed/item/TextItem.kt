/*
 * An abstract row made of a single TextView, set up by constructor values: text, gravity, top and
 * bottom padding in dp, and an optional colour resource. TextHolder applies these values on each
 * bind.
 */
package app.feed.item

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.items3.DecoratedItem
import app.res.R
import app.ui.dpToPx
import com.mikepenz.fastadapter.FastAdapter

abstract class TextItem(
    private val text: CharSequence,
    private val paddingTop: Int = 16,
    private val paddingBottom: Int = 16,
    private val gravity: Int = Gravity.START,
    private val textColor: Int? = null
) : DecoratedItem<TextItem.TextHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_text

    override val type: Int
        get() = R.id.textItem

    /**
     * Every TextItem uses its type as its id, so two of them in one list share the same id.
     */
    override fun generateId() = type.toLong()

    override fun getViewHolder(view: View) = TextHolder(view)

    class TextHolder(view: View) : FastAdapter.ViewHolder<TextItem>(view) {

        private val textView = view as TextView

        override fun bindView(item: TextItem, payloads: List<Any>) {
            textView.run {
                text = item.text
                gravity = item.gravity
                // textColor is a colour resource applied as the background. When it is null, the
                // background is left as is, so a recycled view keeps whatever background it had.
                item.textColor?.also { color ->
                    setBackgroundColor(ContextCompat.getColor(context, color))
                }
                // Only the top and bottom values are converted from dp, while start and end keep
                // the view's current padding.
                setPaddingRelative(
                    paddingStart, item.paddingTop.dpToPx(context.resources),
                    paddingEnd, item.paddingBottom.dpToPx(context.resources)
                )
            }
        }

        override fun unbindView(item: TextItem) {
        }
    }
}
