package app.adapter2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.EventHook
import com.mikepenz.fastadapter.utils.attachToView
import com.mikepenz.fastadapter.utils.bind

/**
 * Sets the listener matching the hook's kind on [view]: FastAdapter's attachToView.
 */
fun <Item : IItem<out RecyclerView.ViewHolder>> EventHook<Item>.bindEventHook(viewHolder: RecyclerView.ViewHolder, view: View) =
    attachToView(viewHolder, view)

/**
 * A hook may supply one view, several, or both; each gets the same binding: FastAdapter's bind.
 */
fun List<EventHook<out IItem<out RecyclerView.ViewHolder>>>.bindAllEventHooks(viewHolder: RecyclerView.ViewHolder) =
    bind(viewHolder)
