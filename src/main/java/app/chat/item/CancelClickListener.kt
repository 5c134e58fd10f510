/*
 * Click handler for an image attachment's cancel control: at click time it looks up the item bound
 * to the holder and passes that item's message task and upload task to the callback.
 */
package app.chat.item

import adapter.ItemAdapter
import android.view.View
import app.chat.item.MessageImageAttachItem.ImageAttachHolder
import app.task.MessageTask
import upload.UploadAttachTask

internal class CancelClickListener(
    private val holder: ImageAttachHolder,
    private val cancelUploading: (MessageTask, UploadAttachTask) -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        ItemAdapter.getHolderItem(holder)
            ?.let { it as MessageImageAttachItem }
            ?.let { cancelUploading(it.task, it.uploadTask) }
    }
}
