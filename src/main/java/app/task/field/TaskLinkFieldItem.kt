/*
 * Renders one property field whose value is an optional ChatDestination, held in the item's
 * MutableStateFlow. When a Holder is attached it binds its views to that flow: the button shows
 * while the value is null, and the outline layout with icon, name and label shows once it is set.
 * The check button's visibility and icon are set once from editable and checked. Companion hooks
 * route taps to caller callbacks, including forwarding the current destination on a row click when
 * the item is checked.
 */
package app.task.field

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.PropertyItem
import app.chat4.ChatDestination
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import resources.ItemDrawables
import resources.ItemLayouts
import resources.ViewIds
import app.ui.binding.enabled
import app.ui.binding.text
import app.ui.binding.visibility
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.icon
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class TaskLinkFieldItem(
    override val property: Property,
    private val enabled: Flow<Boolean>,
    initial: ChatDestination?,
    val editable: Boolean,
    val checked: Boolean
) : DecoratedItem<TaskLinkFieldItem.Holder>(), PropertyItem<ChatDestination> {

    override val layoutRes: Int = ItemLayouts.taskLinkField
    override val type = ViewIds.taskLinkFieldType

    /**
     * Starts at initial; every binding in Holder maps this flow, so assigning value updates the
     * attached views.
     */
    val valueFlow = MutableStateFlow(initial)

    override fun getViewHolder(v: View): Holder = Holder(v)

    class Holder(view: View) : CoroutineViewHolder<TaskLinkFieldItem>(view) {
        val button: Button = view.findViewById(ViewIds.button)
        private val outlineLayout: OutlineLayout = view.findViewById(ViewIds.outlineLayout)
        private val titleView: TextView = view.findViewById(ViewIds.title)
        private val labelView: TextView = view.findViewById(ViewIds.label)
        val checkButton: ImageButton = view.findViewById(ViewIds.checkButton)

        override fun onItemAttached(item: TaskLinkFieldItem) {
            launchBinding(button) {
                // The button shows only for a null value and the outline layout only for a
                // non-null one, so exactly one of the two is visible.
                visibility(item.valueFlow.map { it == null })
                enabled(item.enabled)
            }

            launchBinding(outlineLayout) {
                visibility(item.valueFlow.map { it != null })
                // A null value maps to icon 0, but the outline layout is hidden in that case.
                icon(item.valueFlow.map { it?.iconRes ?: 0 })
            }

            launchBinding(titleView) {
                text(item.valueFlow.map { it?.name })
            }

            launchBinding(labelView) {
                // Resolves titleRes through the view's context; with no destination the text is
                // null.
                text(item.valueFlow.map { destination -> destination?.let { view.context.getString(it.titleRes) } })
            }

            launchBinding(checkButton) {
                enabled(item.enabled)
            }

            // This is set once per attach rather than bound to a flow; for example, editable =
            // false and checked = false gives GONE.
            checkButton.visibility = if(item.editable || item.checked)
                View.VISIBLE else View.GONE

            if(item.checked) {
                checkButton.setImageResource(ItemDrawables.checkedIcon)
            } else {
                checkButton.setImageResource(ItemDrawables.uncheckedIcon)
            }
        }

        override fun bindView(item: TaskLinkFieldItem, payloads: List<Any>) {
        }
    }

    /**
     * A rendezvous channel has no buffer, so a send suspends until a receiver takes the value.
     */
    override val inputChannel = Channel<ChatDestination>(Channel.RENDEZVOUS)

    override fun setValue(message: String) {
    }

    companion object {
        fun createClickHook(onItemClick: (ChatDestination) -> Unit): ClickEventHook<DecoratedItem<*>> =
            object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // This is an exact class match, so a subclass of Holder gets no view and no
                    // listener.
                    return if (viewHolder.javaClass == Holder::class.java) {
                        (viewHolder as Holder).itemView
                    } else null
                }

                override fun onClick(
                    v: View, position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // A tap on the row does nothing unless the item is checked and holds a
                    // destination.
                    if(item is TaskLinkFieldItem && item.checked) {
                        item.valueFlow.value?.let {
                            onItemClick(it)
                        }
                    }
                }
            }

        fun createAttachDetachHook(
            attachEntity: () -> Unit,
            detachEntity: () -> Unit
        ): EventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return if (viewHolder.javaClass == Holder::class.java) {
                        (viewHolder as Holder).itemView
                    } else null
                }

                // onBind returns a view only for Holder instances, which this cast depends on; the
                // button calls attachEntity and the check button calls detachEntity.
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    val holder = viewHolder as Holder
                    holder.button.setOnClickListener { attachEntity() }
                    holder.checkButton.setOnClickListener { detachEntity() }
                }
            }
    }
}
