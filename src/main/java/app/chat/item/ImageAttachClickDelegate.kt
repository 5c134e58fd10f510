/*
 * Event hook that wires click listeners onto image attachment rows. onBind picks out holders whose
 * exact class is ImageAttachHolder, and attachEvent gives each one an image listener and a cancel
 * listener. Both listeners forward to the two callbacks passed in here.
 */
package app.chat.item

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.item.MessageImageAttachItem.ImageAttachHolder
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.task.MessageTask
import upload.UploadAttachTask

class ImageAttachClickDelegate(
    private val imageClick: (chatId: Long, messageId: Long, attachId: Long) -> Unit,
    private val cancelUploading: (MessageTask, UploadAttachTask) -> Unit
) : CustomEventHook<DecoratedItem<*>>() {

    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
        // The exact classes are compared, so a subclass of ImageAttachHolder gets null just like
        // any other holder.
        return when (viewHolder::class.java) {
            ImageAttachHolder::class.java -> (viewHolder as ImageAttachHolder).itemView
            else -> null
        }
    }

    override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
        // The cast relies on onBind having returned a view only for ImageAttachHolder.
        viewHolder as ImageAttachHolder
        viewHolder.image.setOnClickListener(ImageClickListener(viewHolder, imageClick))
        viewHolder.cancelUploading.setOnClickListener(CancelClickListener(viewHolder, cancelUploading))
    }
}
