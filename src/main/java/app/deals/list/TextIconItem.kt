/*
 * Shows a list row made of a single TextView, with text and optional start and end icons, as a
 * FastAdapter DecoratedItem. The text comes from a string resource when one is given and from the
 * plain text otherwise. The holder writes both icon slots on every bind. Items become selectable
 * only through toSelectable, and createItem always applies it together with the end icon. A
 * companion click hook passes the tapped TextIconItem back to the caller.
 */
package app.deals.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import app.ui.ContextUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook

class TextIconItem(
    @JvmField val id: Any,
    private val text: CharSequence? = null,
    private val textRes: Int? = null,
    private val startIconRes: Int? = null,
    private val endIconEnabled: Boolean = false,
) : DecoratedItem<TextIconItem.TextIconHolder>() {
    override val type = AppUtils.TEXT_ICON_TYPE
    override val layoutRes = LayoutIds.TEXT_ICON

    override fun hashCode(): Int {
        // Hashes the same fields that equals compares.
        return ContextUtils.hashCodeOf(id, text, textRes, startIconRes, endIconEnabled)
    }

    override fun generateId(): Long {
        // Only id feeds the identifier, so changing the text or icons keeps the same identifier.
        return ContextUtils.hashCodeLong(id)
    }

    /**
     * Returns the result of withSelectable().setLeftOffset(56), typed as DecoratedItem rather than
     * TextIconItem.
     */
    fun toSelectable(): DecoratedItem<TextIconHolder> {
        return withSelectable()
            .setLeftOffset(56)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is TextIconItem &&
                other.id == id &&
                other.text == text &&
                other.textRes == textRes &&
                other.startIconRes == startIconRes &&
                other.endIconEnabled == endIconEnabled &&
                other.hasSameContent(this)
    }

    override fun getViewHolder(v: View): TextIconHolder {
        return TextIconHolder(v)
    }

    class TextIconHolder(view: View) : FastAdapter.ViewHolder<TextIconItem>(view) {
        /**
         * The layout's root must be a TextView, or building the holder throws a
         * ClassCastException.
         */
        private val textView: TextView = view as TextView

        override fun bindView(item: TextIconItem, payloads: List<Any>) {
            val text = if (item.textRes != null) textView.context.getString(item.textRes) ?: item.text
            else item.text

            textView.text = text

            // Both icon slots are written on every bind, with 0 meaning no icon. For example,
            // startIconRes null with endIconEnabled true gives (0, 0, END_ICON_RES, 0).
            val startIcon = item.startIconRes ?: 0
            val endIcon = if (item.endIconEnabled) DrawableDefaults.END_ICON_RES else 0

            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(startIcon, 0, endIcon, 0)
        }

        override fun unbindView(item: TextIconItem) {}
    }

    companion object {
        fun createItem(id: Any, textRes: Int?, startIconRes: Int?): DecoratedItem<TextIconHolder> {
            // Always enables the end icon and makes the item selectable.
            return TextIconItem(id = id, textRes = textRes, startIconRes = startIconRes, endIconEnabled = true).toSelectable()
        }

        fun createOnClickHook(onClick: (TextIconItem) -> Unit): ClickEventHook<DecoratedItem<*>> {
            return object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Matches the exact class. Other holders get null and no click listener.
                    return if (viewHolder.javaClass == TextIconHolder::class.java) {
                        (viewHolder as TextIconHolder).itemView
                    } else null
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // The cast relies on onBind having hooked only TextIconHolder rows.
                    onClick(item as TextIconItem)
                }
            }
        }
    }
}
