/*
 * Click handler for an attachment image: at click time it finds the item bound to the holder and
 * reports its chat id, message id and attachment id to the callback.
 */
package app.chat.item

import adapter.ItemAdapter
import android.view.View
import app.chat.item.MessageImageAttachItem.ImageAttachHolder

internal class ImageClickListener(
    private val holder: ImageAttachHolder,
    private val imageClick: (chatId: Long, messageId: Long, attachId: Long) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        ItemAdapter.getHolderItem(holder)
            ?.let { it as MessageImageAttachItem }
            ?.let { imageClick(it.task.message.chatId, it.task.message.id, it.uploadTask.attach.id) }
    }
}
