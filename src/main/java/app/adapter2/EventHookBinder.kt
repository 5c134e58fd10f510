/*
 * Routes click, long-click and touch events from a RecyclerView holder's views to event hooks,
 * along with the adapter, position and item. bindAllEventHooks gets each hook's views and hands
 * them to bindEventHook, which sets a listener by hook kind. Listeners read the FastAdapter from a
 * tag on itemView when the event fires; without that tag the event is dropped.
 */
package app.adapter2

import com.mikepenz.fastadapter.IItem
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.R
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import com.mikepenz.fastadapter.listeners.LongClickEventHook
import com.mikepenz.fastadapter.listeners.TouchEventHook

/**
 * Sets the listener matching the hook's kind; a CustomEventHook binds the view itself. A new
 * listener replaces any earlier one on that view.
 */
fun <Item : IItem<*>> EventHook<Item>.bindEventHook(viewHolder: RecyclerView.ViewHolder, view: View) {
    // Hooks of any other kind match no branch and bind nothing.
    when (this) {
        is ClickEventHook<*> -> {
            view.setOnClickListener { invokeClick(viewHolder, this, it) }
        }
        is LongClickEventHook<*> -> {
            view.setOnLongClickListener { invokeLongClick(viewHolder, this, it) }
        }
        is TouchEventHook<*> -> {
            view.setOnTouchListener { _view, event -> invokeTouch(viewHolder, this, _view, event) }
        }
        is CustomEventHook<*> -> {
            attachEvent(view, viewHolder)
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun <Item : IItem<*>> invokeClick(
    viewHolder: RecyclerView.ViewHolder,
    hook: EventHook<Item>,
    v: View
) {
    val itemAdapter = viewHolder.itemView.getTag(R.id.fastadapter_item_adapter) as? FastAdapter<Item> ?: return
    val position = itemAdapter.getHolderAdapterPosition(viewHolder)
    // A holder without a valid position, or with no item, never reaches the hook, and the click is
    // ignored.
    if (position != RecyclerView.NO_POSITION) {
        FastAdapter.getHolderAdapterItem<Item>(viewHolder)?.let {
            (hook as ClickEventHook<Item>)
                .onClick(v, position, itemAdapter, it)
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun <Item : IItem<*>> invokeLongClick(
    viewHolder: RecyclerView.ViewHolder,
    hook: EventHook<Item>,
    v: View
): Boolean {
    val itemAdapter = viewHolder.itemView.getTag(R.id.fastadapter_item_adapter) as? FastAdapter<Item> ?: return false
    val position = itemAdapter.getHolderAdapterPosition(viewHolder)
    if (position != RecyclerView.NO_POSITION) {
        FastAdapter.getHolderAdapterItem<Item>(viewHolder)?.let {
            // The hook's result becomes the listener's result; true tells the view the long click
            // was consumed.
            return (hook as LongClickEventHook<Item>)
                .onLongClick(v, position, itemAdapter, it)
        }
    }
    // Reached when the adapter, position or item is missing, so the long click is reported as not
    // consumed.
    return false
}

@Suppress("UNCHECKED_CAST")
private fun <Item : IItem<*>> invokeTouch(
    viewHolder: RecyclerView.ViewHolder,
    hook: EventHook<Item>,
    v: View,
    event: MotionEvent
): Boolean {
    val itemAdapter = viewHolder.itemView.getTag(R.id.fastadapter_item_adapter) as? FastAdapter<Item> ?: return false
    val position = itemAdapter.getHolderAdapterPosition(viewHolder)
    if (position != RecyclerView.NO_POSITION) {
        FastAdapter.getHolderAdapterItem<Item>(viewHolder)?.let {
            return (hook as TouchEventHook<Item>)
                .onTouch(v, event, position, itemAdapter, it)
        }
    }
    // As with long clicks, false reports the touch as not consumed.
    return false
}

/**
 * A hook may supply one view, a list, or both; null results are skipped. Binding the same view
 * twice with the same listener kind keeps only the last listener.
 */
fun List<EventHook<out IItem<*>>>.bindAllEventHooks(viewHolder: RecyclerView.ViewHolder) {
    forEach { eventHook ->
        eventHook.onBind(viewHolder)?.let {
            eventHook.bindEventHook(viewHolder, it)
        }
        eventHook.onBindMany(viewHolder)?.forEach {
            eventHook.bindEventHook(viewHolder, it)
        }
    }
}
