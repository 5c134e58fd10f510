/*
 * Shows one pending upload attachment as a list row with its name, an "extension, size" line and a
 * delete button. Equality, hash and adapter id all come from the UploadAttachTask alone. Deletion
 * goes through a CustomEventHook built by createDeleteDelegate. The hook picks only
 * AttachViewHolder rows and sets a click listener on their delete button. At click time the
 * listener looks up the item currently bound to the holder and passes its task to the supplied
 * callback.
 */
package app.attachment.ui

import android.view.View
import android.widget.TextView
import adapter.ItemAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.Decorations
import messenger.IdRes
import messenger.IntRes
import upload.UploadAttachTask

class AttachItem(
    override val attachTask: UploadAttachTask,
    override var decorations: Decorations = Decorations()
) : DecoratedItem<AttachItem.AttachViewHolder>(), HasAttachTask, DecorationHolder {

    companion object {
        fun createDeleteDelegate(
            deleteAttach: (UploadAttachTask) -> Unit
        ): CustomEventHook<DecoratedItem<*>> = DeleteDelegate(deleteAttach)

        class DeleteDelegate(
            private val deleteAttach: (UploadAttachTask) -> Unit
        ) : CustomEventHook<DecoratedItem<*>>() {

            // The check matches the exact class, so only AttachViewHolder rows get a listener and
            // subclasses do not. Returning null leaves other rows in a shared adapter untouched.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                if (viewHolder.javaClass == AttachViewHolder::class.java) {
                    (viewHolder as AttachViewHolder).itemView
                } else {
                    null
                }

            // The cast holds because the hook only attaches events to views that onBind returned.
            override fun attachEvent(v: View, vh: RecyclerView.ViewHolder) {
                (vh as AttachViewHolder).deleteButton
                    .setOnClickListener(DeleteClickListener(vh, deleteAttach))
            }
        }

        class DeleteClickListener(
            private val vh: AttachViewHolder,
            private val deleteAttach: (UploadAttachTask) -> Unit
        ) : View.OnClickListener {

            override fun onClick(view: View) {
                // The item is looked up on click rather than captured when the listener is set. A
                // recycled holder therefore deletes whatever it currently shows. If no item is
                // bound, the click does nothing.
                ItemAdapter.getHolderItem(vh)?.let {
                    deleteAttach((it as AttachItem).attachTask)
                }
            }
        }
    }

    override val type: Int
        get() = typeId

    override val layoutRes: Int
        get() = layoutId

    override fun equals(other: Any?): Boolean =
        other === this || other is AttachItem && other.attachTask == attachTask

    override fun hashCode(): Int = attachTask.hashCode()

    /**
     * The id is the task's hash widened to Long, so it stays stable for as long as the task's hash
     * does.
     */
    override fun generateId(): Long = attachTask.hashCode().toLong()

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    override fun getViewHolder(v: View): AttachViewHolder = AttachViewHolder(v)

    class AttachViewHolder(itemView: View) : ItemAdapter.ViewHolder<AttachItem>(itemView) {

        private val nameView: TextView = itemView.findViewById(IdRes.J0)
        private val sizeView: TextView = itemView.findViewById(IdRes.o)
        private val contentView: View = itemView.findViewById(IdRes.r)

        val deleteButton: View = itemView.findViewById(IdRes.t0)

        override fun bindView(item: AttachItem, payloads: List<Any>) {
            nameView.text = item.attachTask.attach.name
            // The text is built as the extension, then a comma and a space, then the size
            // formatted with the row's context.
            sizeView.text = item.attachTask.attach.let {
                it.extension + ", " + it.fmtSize(itemView.context)
            }
        }

        override fun unbindView(item: AttachItem) {
        }
    }

    private val typeId = IdRes.P
    private val layoutId = IntRes.b
}
