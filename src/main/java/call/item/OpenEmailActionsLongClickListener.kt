/*
 * On a long press, passes the holder's current item to openEmailActions. It returns true even when
 * no item is found, which consumes the event.
 */
package call.item

import android.view.View
import app.ui4.toItem

internal class OpenEmailActionsLongClickListener(
  private val holder: EmailItem.Holder,
  private val openEmailActions: (item: EmailItem) -> Unit,
) : View.OnLongClickListener {

  override fun onLongClick(v: View): Boolean {
    holder.toItem()?.let { item ->
      openEmailActions(item)
    }
    return true
  }
}
