package adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.listeners.EventHook

/**
 * The app's RecyclerView adapter: FastAdapter, with the short names the list screens and items use
 * for adding hooks and lists, the holder base and the holder-to-item lookup.
 */
open class ItemAdapter<Item : IItem<out RecyclerView.ViewHolder>> : FastAdapter<Item>() {

    /**
     * Adds an event hook; the same as [addEventHook].
     */
    fun add(eventHook: EventHook<out Item>): ItemAdapter<Item> = apply { addEventHook(eventHook) }

    /**
     * Adds an item list at the given order; the same as [addAdapter].
     */
    fun <A : IAdapter<Item>> add(order: Int, adapter: A): ItemAdapter<Item> = apply { addAdapter(order, adapter) }

    /**
     * Base of the items' view holders: FastAdapter's holder, bound and unbound with its item.
     */
    abstract class ViewHolder<Item : IItem<out RecyclerView.ViewHolder>>(itemView: View) :
        FastAdapter.ViewHolder<Item>(itemView)

    companion object {
        /**
         * The item bound to [holder], or null when the holder is not (or no longer) in an adapter.
         */
        @JvmStatic
        fun getHolderItem(holder: RecyclerView.ViewHolder?): IItem<*>? =
            FastAdapter.getHolderAdapterItem<IItem<out RecyclerView.ViewHolder>>(holder)
    }
}
