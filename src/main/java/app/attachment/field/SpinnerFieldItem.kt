/*
 * Renders a property field as a spinner inside an outline layout and reports the selections made
 * in it. The item keeps the selected index and a message as state flows. When attached, the holder
 * binds the enabled flow, adapter and selected index. A selection that the optional onSelected
 * callback does not consume is stored and sent to the item's input channel. The companion builds a
 * FastAdapter event hook that installs that callback on matching holders.
 */
package app.attachment.field

import android.view.View
import android.widget.BaseAdapter
import androidx.recyclerview.widget.RecyclerView
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.binding.enabled
import app.widget.bindSelectedPositionFlow
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.belbero.model.properties.Property
import com.mikepenz.fastadapter.listeners.CustomEventHook
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import res.FieldConstants
import res.FieldLayouts

/**
 * Property field item backed by a [ReselectableSpinner]. A selection can be intercepted through [Holder.onSelected].
 */
class SpinnerFieldItem<T>(
    override val property: Property,
    private val initialPosition: Int,
    val adapter: BaseAdapter,
    val enabled: Flow<Boolean>,
    val iconRes: Int,
) : DecoratedItem<SpinnerFieldItem.Holder<T>>(), PropertyItem<T> {

    /**
     * Shared between the item and its holder; the holder writes it on selection and binds the
     * spinner position to it.
     */
    val selectedIndex = MutableStateFlow(initialPosition)
    val message = MutableStateFlow<String?>(null)
    override val inputChannel: Channel<T> = Channel()
    override val type: Int = FieldConstants.TYPE
    override val layoutRes: Int = FieldLayouts.SPINNER

    /**
     * Any exception from the adapter lookup or the cast, such as an index outside the adapter's
     * range, yields null instead.
     */
    override val rawValue: T?
        get() = runCatching { adapter.getItem(selectedIndex.value) as T? }.getOrNull()

    override fun setValue(message: String) {
        this.message.value = message
    }

    override fun getViewHolder(v: View): Holder<T> = Holder<T>(v)

    class Holder<T>(view: View) : CoroutineViewHolder<SpinnerFieldItem<T>>(view) {

        private val outline = view as OutlineLayout
        private val spinner = view.findViewById<ReselectableSpinner>(FieldConstants.SPINNER_ID)

        // Returning true consumes the selection; otherwise it is stored and sent to the item's input channel.
        var onSelected: ((SpinnerFieldItem<T>, Int) -> Boolean)? = null

        override fun onItemAttached(item: SpinnerFieldItem<T>) {
            launchBinding(spinner) {
                enabled(item.enabled)

                val adapter = item.adapter
                view.setAdapter(adapter)
                // A selection is handled only if it moves away from the stored index or comes from
                // the user, so a programmatic reselect of the current position is ignored.
                view.onItemSelectedListener = { position, isFromUser ->
                    val selectedValue = adapter.getItem(position) as T

                    if (position != item.selectedIndex.value || isFromUser) {
                        // A null callback makes this null, which is not true, so the selection is
                        // handled.
                        if (onSelected?.invoke(item, position) != true) {
                            // The index is written before the send; send on this unbuffered
                            // Channel suspends until a receiver takes the value.
                            binderScope.launch {
                                item.selectedIndex.value = position
                                item.inputChannel.send(selectedValue)
                            }
                        }
                    }
                }
                bindSelectedPositionFlow(item.selectedIndex)
            }

            // Runs after the binding block to put the spinner on the stored index.
            spinner.setSelectionSilently(item.selectedIndex.value)
        }

        override fun bindView(item: SpinnerFieldItem<T>, payloads: List<Any>) {
            outline.setHint(item.property.name)
            outline.setIcon(item.iconRes)
        }
    }

    companion object {
        fun <T> create(
            onSelected: (SpinnerFieldItem<T>, Int) -> Boolean,
        ): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // An exact class match, so a subclass of Holder gets no hook and null is
                    // returned.
                    return if (viewHolder.javaClass == Holder::class.java)
                        (viewHolder as Holder<*>).itemView
                    else
                        null
                }

                @Suppress("UNCHECKED_CAST")
                override fun attachEvent(
                    view: View,
                    viewHolder: RecyclerView.ViewHolder,
                ) {
                    // Unchecked because T is erased; only the exact class test in onBind guards
                    // it.
                    viewHolder as Holder<T>
                    viewHolder.onSelected = onSelected
                }
            }
    }
}
