package app.message.attachments

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.item.FileAttachmentItem
import app.items3.DecoratedItem
import app.tasks.DownloadTask
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * The document rows of the message list: the file rows ([FileAttachmentItem]) whose file opens
 * when its action is tapped.
 */
object DocumentItem {

    /**
     * The hook hands [openDocument] a [DownloadTask] for the tapped file.
     */
    fun create(openDocument: (Context, DownloadTask) -> Unit): CustomEventHook<DecoratedItem<*>> =
        object : CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                (viewHolder as? FileAttachmentItem.Holder)?.itemView

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                (viewHolder as FileAttachmentItem.Holder).attachmentView.setOnActionListener { task ->
                    openDocument(view.context, DownloadTask(task.attach))
                }
            }
        }
}
