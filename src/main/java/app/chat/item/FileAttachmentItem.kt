/*
 * Shows one file attachment of a message as a chat row, with the upload view and up to two status
 * icons. equals and hashCode look only at the upload task and the item flags. getChangePayload
 * marks which of the two changed, and Holder.bindView redraws only the marked part. A companion
 * event hook wires the attachment view's cancel action to a caller-supplied callback, looking up
 * the bound item at click time.
 */
package app.chat.item

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.MessageFlags
import app.chat3.addFlag
import app.chat3.addFlagIf
import app.chat3.hasFlag
import app.chat3.MessageItemFactory
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.task.MessageTask
import app.ui.ContextUtils
import com.belbero.files.FileAttachmentView
import com.mikepenz.fastadapter.listeners.CustomEventHook
import messenger.IdRes
import messenger.IntRes
import upload.UploadAttachTask

class FileAttachmentItem(
    override val task: MessageTask,
    override val flags: Int,
    private val attachTask: UploadAttachTask,
    override var decorations: Decorations
) : DecoratedItem<FileAttachmentItem.Holder>(), ChatRowItem, DecorationHolder {

    override val type: Int
        get() = IdRes.fileAttachmentItem

    override val layoutRes: Int
        get() = IntRes.item_file_attachment

    /**
     * The message task and the decorations take no part in equality, so a change in them alone
     * does not count as a content change.
     */
    override fun equals(other: Any?): Boolean = (other === this) || run {
        if (other !is FileAttachmentItem) return@run false
        (other.attachTask == attachTask) && (other.flags == flags)
    }

    // Payload bits: 2 = status flags, 4 = attachment
    override fun getChangePayload(other: DecoratedItem<*>): ItemCounter {
        if (other !is FileAttachmentItem) return ItemCounter(0)
        return with(MessageFlags) {
            // Bit 2 is set when the flags differ and bit 4 when the upload task differs. For
            // example, a new status with the same upload gives a payload of 2, and only the icons
            // are redrawn.
            0.addFlagIf(
                other.flags != flags,
                2
            ).addFlagIf(
                other.attachTask != attachTask,
                4
            )
        }.let(::ItemCounter)
    }

    /**
     * Uses the same two fields as equals, so equal items hash alike.
     */
    override fun hashCode(): Int {
        return ContextUtils.hashCodeOf(attachTask, flags)
    }

    /**
     * The id comes from the attachment's name, size, type and key, not from the message, so the
     * row keeps its id while flags or upload progress change.
     */
    override fun generateId(): Long {
        val attach = attachTask.attach
        return ContextUtils.hashCodeLong(
            attach.name,
            attach.size,
            attach.attachType,
            attach.key
        )
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    override fun withFlags(flags: Int): FileAttachmentItem {
        return FileAttachmentItem(task, flags, attachTask, decorations)
    }

    override fun containsDecoration(d: Decorations): Boolean {
        return DecorationDiff.replaceDecorations(this, d)
    }

    class Holder(itemView: View) : CoroutineViewHolder<FileAttachmentItem>(itemView) {
        val attachmentView = itemView.findViewById<FileAttachmentView>(IdRes.attachment)
        private val firstStatusIcon = itemView.findViewById<ImageView>(IdRes.status_first)
        private val lastStatusIcon = itemView.findViewById<ImageView>(IdRes.status_last)

        init {
            // Detaching from the window cancels the attachment view's pending work, so nothing
            // keeps running for a row that is off screen.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(p0: View) {}

                override fun onViewDetachedFromWindow(p0: View) {
                    attachmentView.cancelAll()
                }
            })
        }

        override fun bindView(item: FileAttachmentItem, payloads: List<Any>) {
            var flags = 0
            // A full bind sets both bits 2 and 4. Partial binds merge the counts of the
            // ItemCounter payloads.
            if (payloads.isEmpty()) {
                flags = 2
                    .addFlag(4)
            } else payloads.forEach { payloadItem ->
                if (payloadItem is ItemCounter) {
                    flags = flags.addFlag(payloadItem.count)
                }
            }

            if (flags.hasFlag(4)) {
                attachmentView.bindUploadTask(
                    item.attachTask
                )
            }

            if (flags.hasFlag(2)) {
                // Flag 1024 selects iconsForNonSpecial. Every other case uses iconsForFlags.
                val icons = if (item.flags.hasFlag(1024)) {
                    MessageItemFactory.iconsForNonSpecial(item.flags, itemView.context)
                } else {
                    MessageItemFactory.iconsForFlags(item.flags, itemView.context)
                }
                // An empty icon list hides both views.
                val firstIcon = icons.firstOrNull()
                firstStatusIcon.setImageDrawable(firstIcon)
                firstStatusIcon.visibility = firstIcon?.let { View.VISIBLE } ?: View.GONE

                // The last icon is shown only if it differs from the first. With [a, b] both views
                // show. With [a], the last view is hidden instead of repeating a.
                val lastIcon = icons.lastOrNull().takeIf { icon -> icon != firstIcon }
                lastStatusIcon.setImageDrawable(lastIcon)
                lastStatusIcon.visibility = lastIcon?.let { View.VISIBLE } ?: View.GONE
            }
        }
    }

    companion object {

        fun createCancelHelper(
            cancelUploading: (MessageTask, UploadAttachTask) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            // Exposes only the CustomEventHook type; the callback class stays private.
            return CancelUploadCallback(cancelUploading)
        }

        private class CancelUploadCallback(
            private val cancelUploading: (MessageTask, UploadAttachTask) -> Unit
        ): CustomEventHook<DecoratedItem<*>>() {

            /**
             * The class is compared exactly, so subclasses of Holder get no hook. The cast in
             * attachEvent relies on this filter.
             */
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                if (viewHolder.javaClass == Holder::class.java) {
                    return (viewHolder as Holder).itemView
                }
                return null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                (viewHolder as Holder).apply {
                    attachmentView.setOnCancelListener {
                        // The item is resolved when cancel is pressed, not when the hook is
                        // attached. A recycled holder therefore reports the item it shows now, and
                        // an unbound holder yields null and calls nothing.
                        val item = FastAdapter.getHolderAdapterItem<FileAttachmentItem>(this)
                        item?.let {
                            cancelUploading(item.task, item.attachTask)
                        }
                    }
                }
            }
        }
    }
}
