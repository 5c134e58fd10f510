/*
 * On click, finds the holder's current item and opens its email by id. If no item is found,
 * nothing happens.
 */
package call.item

import android.view.View
import app.ui4.toItem

internal class OpenEmailClickListener(
  private val holder: EmailItem.Holder,
  private val openEmail: (emailId: Long) -> Unit,
) : View.OnClickListener {

  override fun onClick(v: View) {
    holder.toItem()?.let { item ->
      openEmail(item.task.email.id)
    }
  }
}
