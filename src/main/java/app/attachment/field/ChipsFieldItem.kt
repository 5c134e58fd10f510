/*
 * Shows a list of values as Material chips inside an outlined field row of a FastAdapter list,
 * capped at visibleCount chips plus a "+N" counter for the rest. The item keeps the list in a
 * MutableStateFlow, and the attached holder rebuilds the chip group on every emission, while
 * bindView only sets the icon, hint and placeholder text. rawValue exposes the current list mapped
 * through objectValueTransformation. The companion builds a click hook that forwards taps on a
 * chips row to a caller-supplied selection callback.
 */
package app.attachment.field

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.NumberFormatUtils
import app.ui.binding.enabled
import co.quateto.core.ui.view.OutlineLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import com.belbero.model.properties.Property
import fields.R
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class ChipsFieldItem<T>(
    override val property: Property,
    val enabled: Flow<Boolean>,
    initialItems: List<T>,
    val transformation: (item: T, container: ChipGroup) -> Chip,
    val objectValueTransformation: (item: T) -> Any? = { it },
    val icon: Int,
    val visibleCount: Int = 5,
) : DecoratedItem<ChipsFieldItem.ChipsHolder<T>>(),
    PropertyItem<List<T>> {

    // The single source of truth for the chips; assigning a new list makes the attached holder
    // rebuild the whole chip group.
    val items: MutableStateFlow<List<T>> = MutableStateFlow(initialItems)
    val error = MutableStateFlow<String?>(null)

    class ChipsHolder<T>(view: View) : CoroutineViewHolder<ChipsFieldItem<T>>(view) {

        val outline = view as OutlineLayout
        val container = view.findViewById<ChipGroup>(R.id.chipsContainer)
        val placeholder = view.findViewById<TextView>(R.id.placeholder)

        init {
            // The action button in this layout is hidden for every chips holder, once, when the
            // holder is constructed.
            view.findViewById<View>(R.id.actionButton).visibility = View.GONE
        }

        override fun onItemAttached(item: ChipsFieldItem<T>) {
            launchBinding(itemView) {
                enabled(item.enabled)
            }
            // Each emission rebuilds from scratch, so chips from the previous list never linger.
            // For example, 8 items with visibleCount 5 produce five chips followed by a "+3"
            // counter, while an empty list hides the group and shows the placeholder.
            collectSafely(item.items, "chips") { items ->
                placeholder.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                // The outline hint is shown only when chips are present; when the list is empty,
                // the placeholder carries the property name instead.
                outline.updateHintVisibility(items.isNotEmpty())

                container.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                container.removeAllViews()

                items.take(item.visibleCount).forEach { entry ->
                    container.addView(item.transformation(entry, container))
                }

                // Remaining items are summarised by a "+N" counter
                if (items.size > item.visibleCount) {
                    val context = container.context
                    container.addView(
                        buildCountChip(
                            context = context,
                            count = items.size - item.visibleCount
                        )
                    )
                }
            }
        }

        override fun bindView(item: ChipsFieldItem<T>, payloads: List<Any>) {
            outline.setIcon(item.icon)
            outline.setHint(item.property.name)
            placeholder.text = item.property.name
        }

        // Builds the counter as a plain TextView rather than a Chip, styled by ChipCounterText,
        // with wrapped width and a fixed 28dp height.
        private fun buildCountChip(context: Context, count: Int): TextView {

            val chip = TextView(container.context).apply {
                text = "+$count"
                gravity = android.view.Gravity.CENTER
                TextViewCompat.setTextAppearance(this, R.style.ChipCounterText)
                setTextColor(ContextCompat.getColor(context, R.color.chipCounterText))

                val lp = ChipGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    NumberFormatUtils.dpToPx(28)
                )
                layoutParams = lp
            }
            return chip
        }
    }

    override val type = R.id.chipsFieldItem
    override val layoutRes = R.layout.item_chips_field

    override val inputChannel: Channel<List<T>> = Channel()

    override fun getViewHolder(v: View) = ChipsHolder<T>(v)

    // Chip fields do not display error messages.
    override fun setValue(message: String) {
    }

    // Maps every item through objectValueTransformation; with the default lambda, this is the item
    // list itself.
    override val rawValue: Any
        get() = items.value.map { objectValueTransformation(it) }

    companion object {
        fun createSelection(select: (item: ChipsFieldItem<*>) -> Unit): EventHook<DecoratedItem<*>> =
            object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The runtime class must be exactly ChipsHolder, so a subclass of it would not
                    // be hooked; for any other holder, returning null attaches no click listener.
                    // The whole row is the click target.
                    return if (viewHolder.javaClass == ChipsHolder::class.java) {
                        (viewHolder as ChipsHolder<*>).itemView
                    } else {
                        null
                    }
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // The item type is checked again so the callback only ever receives a
                    // ChipsFieldItem.
                    if (item is ChipsFieldItem<*>) {
                        select(item)
                    }
                }
            }
    }
}
