/*
 * Shows a selectable list row with a title, an optional start icon, an optional marker image and a
 * live counter badge fed by a Flow. The item carries fixed display fields plus the counter flow.
 * The holder sets the fixed parts on bind, but starts collecting the flow only when the row is
 * attached, through CoroutineViewHolder's collectSafely. A companion factory builds a click hook
 * that hands the tapped item back to the caller. Equality covers every field, including the flow
 * object, while the list identifier comes from id alone.
 */
package app.deals.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.ContextUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import kotlinx.coroutines.flow.Flow

class TextCounterButtonItem(
    @JvmField val id: Any,
    private val counter: Flow<Int>,
    private val text: CharSequence? = null,
    private val textRes: Int? = null,
    private val iconRes: Int? = null,
    private val screenMarkerVisible: Boolean = false,
) : DecoratedItem<TextCounterButtonItem.TextCounterButtonHolder>() {
    /**
     * Each instance is made selectable with a left offset of 56 during construction. TextIconItem
     * only does this on request, through toSelectable.
     */
    init {
        withSelectable()
            .setLeftOffset(56)
    }

    override val type = AppUtils.TEXT_COUNTER_BUTTON_TYPE
    override val layoutRes = LayoutIds.TEXT_COUNTER_BUTTON

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares, so the counter Flow's own hashCode takes
        // part.
        return ContextUtils.hashCodeOf(id, text, textRes, iconRes, screenMarkerVisible, counter)
    }

    override fun generateId(): Long {
        // The identifier comes from id alone. Two items with the same id but different text share
        // an identifier yet are not equal.
        return ContextUtils.hashCodeLong(id)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is TextCounterButtonItem &&
                other.id == id &&
                other.text == text &&
                other.textRes == textRes &&
                other.iconRes == iconRes &&
                other.screenMarkerVisible == screenMarkerVisible &&
                other.counter == counter &&
                other.hasSameContent(this)
    }

    override fun getViewHolder(v: View): TextCounterButtonHolder {
        return TextCounterButtonHolder(v)
    }

    class TextCounterButtonHolder(view: View) : CoroutineViewHolder<TextCounterButtonItem>(view) {
        private val titleView = view.findViewById<TextView>(AppUtils.TITLE_VIEW_ID)
        private val counterView = view.findViewById<TextView>(AppUtils.COUNTER_VIEW_ID)
        private val screenMarker = view.findViewById<ImageView>(AppUtils.SCREEN_MARKER_ID)

        override fun bindView(item: TextCounterButtonItem, payloads: List<Any>) {
            screenMarker.isVisible = item.screenMarkerVisible

            // A non-null textRes takes precedence over text. The string is resolved from the title
            // view's context at bind time.
            val text = if (item.textRes != null) {
                titleView.context.getString(item.textRes) ?: item.text
            } else item.text

            titleView.text = text

            // Sets the start drawable only when iconRes is non-null.
            item.iconRes?.let {
                titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(it, 0, 0, 0)
            }
        }

        override fun onItemAttached(item: TextCounterButtonItem) {
            // Collection starts on attach rather than on bind, so the badge keeps following the
            // flow while the row is attached.
            collectSafely(item.counter, "counter") {
                // A count of 0 or less hides the badge. Counts above 99 are capped in the text:
                // 150 shows "99+", while 42 shows "42".
                counterView.isVisible = it > 0
                counterView.text = if (it > 99) "99+" else it.toString()
            }
        }
    }

    companion object {
        fun createOnClickHook(onClick: (TextCounterButtonItem) -> Unit): ClickEventHook<DecoratedItem<*>> {
            return object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return if (viewHolder.javaClass == TextCounterButtonHolder::class.java) {
                        (viewHolder as TextCounterButtonHolder).itemView
                    } else null
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // The cast relies on onBind having hooked only TextCounterButtonHolder rows.
                    onClick(item as TextCounterButtonItem)
                }
            }
        }
    }
}
