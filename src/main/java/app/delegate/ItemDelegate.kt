package app.delegate

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * An event hook that names its view with [getTargetView]: the view of a holder it acts on, or null
 * for holders it leaves alone; [attachEvent] then wires that view.
 */
abstract class ItemDelegate<Item : GenericItem> : CustomEventHook<Item>() {

    abstract fun getTargetView(viewHolder: RecyclerView.ViewHolder): View?

    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? = getTargetView(viewHolder)
}
