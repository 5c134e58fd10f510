/*
 * When the count badge is clicked, reads the latest thread state of the holder's item and opens
 * that thread.
 */
package call.item

import android.view.View
import app.ui4.toItem

internal class OpenThreadClickListener(
  private val holder: EmailItem.Holder,
  private val openThread: (threadId: Long, chatId: Long) -> Unit,
) : View.OnClickListener {

  override fun onClick(v: View) {
    holder.toItem()?.let { item ->
      val value = item.task.stateFlow.value
      val threadId = value.threadId
      val chatId = value.chatId
      // If either id is zero or negative, the click does nothing.
      if (threadId > 0 && chatId > 0) {
        openThread(threadId, chatId)
      }
    }
  }
}
