/*
 * Wires click handling onto email rows in a FastAdapter list. onBind hands back the row view only
 * when the holder's class is exactly EmailItem.Holder, so any other holder gets no view.
 * attachEvent then casts the holder and attaches three listeners: a click and a long click on the
 * whole row, and a click on the count badge. Each listener looks up the holder's current item at
 * the moment it fires.
 */
package call.item

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * Устанавливает [View.OnClickListener] и [View.OnLongClickListener] на [EmailItem].
 */
internal class ClickBinding(
  private val openEmail: (emailId: Long) -> Unit,
  private val openEmailActions: (item: EmailItem) -> Unit,
  private val openThread: (threadId: Long, chatId: Long) -> Unit,
) : CustomEventHook<DecoratedItem<*>>() {

  override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
    // The check compares exact classes, so a subclass of Holder would get no listeners.
    return if (viewHolder.javaClass == EmailItem.Holder::class.java) {
      (viewHolder as EmailItem.Holder).itemView
    } else {
      null
    }
  }

  override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
    val holder = viewHolder as EmailItem.Holder
    holder.itemView.setOnClickListener(OpenEmailClickListener(holder, openEmail))
    holder.itemView.setOnLongClickListener(OpenEmailActionsLongClickListener(holder, openEmailActions))
    holder.countView.setOnClickListener(OpenThreadClickListener(holder, openThread))
  }
}
