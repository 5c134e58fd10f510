/*
 * Shows one pending image upload as a thumbnail row with a delete button, and keeps the same
 * identity and deletion wiring as AttachItem. Equality, hash and adapter id come from the
 * UploadAttachTask. The hook from createDeleteDelegate binds only ImageViewHolder rows. It
 * forwards the task of the item bound at click time. The holder rounds the image corners once when
 * it is created, and each bind then loads the attachment URL through a shared Glide request.
 */
package app.attachment.ui

import com.google.android.material.shape.ShapeAppearanceModel
import android.view.View
import android.widget.ImageButton
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.Decorations
import app.parcel.GlideHolder
import adapter.ItemAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import messenger.IdRes
import messenger.IntRes
import messenger.StringIds
import app.ui.dpToPx
import upload.UploadAttachTask

class ImageAttachItem(
    override val attachTask: UploadAttachTask,
    override var decorations: Decorations = Decorations()
) : DecoratedItem<ImageViewHolder>(), HasAttachTask, DecorationHolder {

    companion object {
        fun createDeleteDelegate(
            deleteAttach: (UploadAttachTask) -> Unit
        ): CustomEventHook<DecoratedItem<*>> = DeleteDelegate(deleteAttach)

        class DeleteDelegate(
            private val deleteAttach: (UploadAttachTask) -> Unit
        ) : CustomEventHook<DecoratedItem<*>>() {

            // The check matches the exact class, so only ImageViewHolder rows get a listener. This
            // hook can share an adapter with AttachItem's hook without both claiming the same
            // rows, even though both use the same delete-button id.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                if (viewHolder.javaClass == ImageViewHolder::class.java) {
                    (viewHolder as ImageViewHolder).itemView
                } else {
                    null
                }

            override fun attachEvent(view: View, vh: RecyclerView.ViewHolder) {
                (vh as ImageViewHolder).deleteButton
                    .setOnClickListener(DeleteClickListener(vh, deleteAttach))
            }
        }

        class DeleteClickListener(
            private val vh: ImageViewHolder,
            private val deleteAttach: (UploadAttachTask) -> Unit
        ) : View.OnClickListener {

            override fun onClick(view: View) {
                // The item is resolved at click time, so a recycled holder cannot delete a stale
                // task. When no item is bound, the callback is not called.
                ItemAdapter.getHolderItem(vh)?.let {
                    deleteAttach((it as ImageAttachItem).attachTask)
                }
            }
        }
    }

    override val type: Int
        get() = typeId

    override val layoutRes: Int
        get() = layoutId

    override fun equals(other: Any?): Boolean =
        other === this || other is ImageAttachItem && other.attachTask == attachTask

    override fun hashCode(): Int = attachTask.hashCode()

    /**
     * Uses the same hash-based id scheme as AttachItem, taken only from the task.
     */
    override fun generateId(): Long = attachTask.hashCode().toLong()

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    override fun getViewHolder(v: View): ImageViewHolder = ImageViewHolder(v)

    private val typeId = IdRes.C
    private val layoutId = IntRes.c
}

class ImageViewHolder(view: View) : ItemAdapter.ViewHolder<ImageAttachItem>(view) {

    private val imageView: ShapeableImageView = view.findViewById(IdRes.A)

    val deleteButton: ImageButton = view.findViewById(IdRes.t0)

    /**
     * This runs once per holder rather than on every bind, because the corner shape does not
     * depend on the item. The 4 dp radius is converted to pixels with this view's resources.
     */
    init {
        imageView.shapeAppearanceModel = ShapeAppearanceModel
            .builder()
            .setAllCornerSizes(dpToPx(4, imageView.context.resources).toFloat())
            .build()
    }

    override fun bindView(item: ImageAttachItem, payloads: List<Any>) {
        // Each bind loads the current item's URL into the same view. Glide's into replaces any
        // earlier request on that view, so a recycled holder switches to the new image.
        GlideHolder.plainBitmapRequest
            .load(item.attachTask.attach.url)
            .placeholder(StringIds.a)
            .into(imageView)
    }

    override fun unbindView(item: ImageAttachItem) {
    }
}
