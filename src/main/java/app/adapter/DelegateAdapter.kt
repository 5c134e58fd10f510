package app.adapter

import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.EventHook

/**
 * A list whose rows' clicks are handled by the rows' event hooks (their "delegates").
 */
open class DelegateAdapter<Item : GenericItem> : FastItemAdapter<Item>() {

    fun setDelegates(vararg delegates: EventHook<Item>) {
        addEventHooks(delegates.toList())
    }

    /** Replaces the rows with [items]. */
    fun setItems(items: List<Item>) {
        set(items)
    }
}
