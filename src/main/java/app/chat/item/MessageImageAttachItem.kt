/*
 * Chat row item for one image attachment of a message, with a holder that shows the image, upload
 * progress, a cancel control and up to two status icons. getChangePayload compares the old and new
 * items into bits carried by an ItemCounter. bindView folds those payloads to decide whether to
 * reload the image, redraw the status icons, or both. While the attachment id is still -1, the
 * holder also collects the upload task's progress and done flows to drive the progress indicator,
 * the cancel control and the upload status icon. Clicks on the image and on the cancel control are
 * wired by the delegate that createDelegate returns.
 */
package app.chat.item

import com.google.android.material.shape.ShapeAppearanceModel
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.MessageFlags
import app.chat3.MessageItemFactory
import co.quateto.core.model.ImageUrl
import com.bumptech.glide.RequestBuilder
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belbero.model.attachment.Attach
import app.config.AppFeatures
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.parcel.GlideHolder
import app.ui4.isGifUri
import messenger.DrawableRes
import messenger.IdRes
import messenger.IntRes
import messenger.StringIds
import com.bumptech.glide.load.resource.gif.GifDrawable
import org.koin.core.component.KoinComponent
import com.bumptech.glide.request.target.DrawableImageViewTarget
import app.task.MessageTask
import app.ui.ContextUtils
import app.ui.NumberFormatUtils
import upload.UploadAttachTask

class MessageImageAttachItem(
    override val task: MessageTask,
    override val flags: Int,
    val uploadTask: UploadAttachTask,
    override var decorations: Decorations
): DecoratedItem<MessageImageAttachItem.ImageAttachHolder>(), ChatRowItem, DecorationHolder {
    override val type: Int = IdRes.messageImageAttachItem
    override val layoutRes: Int = IntRes.itemMessageImageAttach

    /**
     * Equal items share the same upload task and flags. The message task and decorations are not
     * compared, and hashCode uses only the upload task.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other !is MessageImageAttachItem -> false
            else -> {
                other.uploadTask == uploadTask &&
                        other.flags == flags
            }
        }
    }

    override fun hashCode(): Int {
        return uploadTask.hashCode()
    }

    override fun generateId(): Long {
        return ContextUtils.hashCodeLong(task.uuid, uploadTask)
    }

    override fun containsDecoration(decoration: Decorations): Boolean {
        return DecorationDiff.replaceDecorations(this, decoration)
    }

    // Payload bits: 2 = flags changed, 4 = attachment key changed
    override fun getChangePayload(newItem: DecoratedItem<*>): ItemCounter {
        // The result starts at 0, so a new item of another type yields ItemCounter(0). For
        // example, an old item with flags 0 and a new one with flags 8 and the same attachment key
        // add only bit 2.
        var flags = 0
        when (newItem){
            !is MessageImageAttachItem -> Unit
            else -> {
                flags = MessageFlags.addFlagIf(flags, newItem.flags != this.flags, 2)
                flags = MessageFlags.addFlagIf(flags, newItem.uploadTask.attach.key != uploadTask.attach.key, 4)
            }
        }
        return ItemCounter(flags)
    }

    override fun withFlags(flags: Int): MessageImageAttachItem {
        return MessageImageAttachItem(task, flags, uploadTask, decorations)
    }

    override fun getViewHolder(view: View): ImageAttachHolder {
        return ImageAttachHolder(view)
    }

    class ImageAttachHolder(
        view: View
    ) : CoroutineViewHolder<MessageImageAttachItem>(view), KoinComponent {

        /**
         * image and cancelUploading are public because ImageAttachClickDelegate attaches click
         * listeners to them.
         */
        val image = view.findViewById<ShapeableImageView>(IdRes.image)
        private val uploadingStatus = view.findViewById<ImageView>(IdRes.uploadingStatus)
        private val progressIndicator = view.findViewById<CircularProgressIndicator>(IdRes.progressIndicator)
        val cancelUploading = view.findViewById<View>(IdRes.cancelUploading)
        private val statusFirst = view.findViewById<ImageView>(IdRes.statusFirst)
        private val statusLast = view.findViewById<ImageView>(IdRes.statusLast)

        private val imageRequest = GlideHolder.glide.asDrawable()

        init {
            // Rounds the image corners to 4 dp, converted to pixels once per holder.
            image.shapeAppearanceModel = ShapeAppearanceModel().withCornerSize(NumberFormatUtils.dpToPx(4).toFloat())
        }

        override fun onItemAttached(item: MessageImageAttachItem) {
            val uploadTask = item.uploadTask
            // Upload state is only observed for attachments that have no id yet (-1)
            if (uploadTask.attach.id == -1L) {
                // A progress value inside zeroProgressRange shows the indicator: below 1 it spins
                // indeterminately, otherwise it shows the value. Any value outside the range hides
                // both the indicator and the cancel control.
                collectSafely(uploadTask.progress, "progress") {
                    when (it) {
                        in UploadAttachTask.zeroProgressRange -> {
                            val indeterminate = (it < 1)
                            // The mode is switched only while the indicator is GONE; the
                            // visibility check below then brings it back through show().
                            if (progressIndicator.isIndeterminate != indeterminate) {
                                progressIndicator.visibility = View.GONE
                                progressIndicator.isIndeterminate = indeterminate
                            }
                            if (!indeterminate) {
                                progressIndicator.progress = it
                            }
                            if (progressIndicator.visibility != View.VISIBLE) {
                                progressIndicator.show()
                            }
                        }
                        else -> {
                            progressIndicator.hide()
                        }
                    }
                    cancelUploading.visibility =
                        if (it in UploadAttachTask.zeroProgressRange) View.VISIBLE else View.GONE
                }
                // A true value shows the tinted upload status drawable; false clears the drawable
                // and hides the view.
                collectLatestSafely(uploadTask.uploadingDone(), "status") {
                    uploadingStatus.visibility = if (it) View.VISIBLE else View.GONE
                    uploadingStatus.setImageDrawable(if (!it) null
                    else ContextUtils.getTintedDrawable(DrawableRes.uploadStatus, uploadingStatus.context)
                    )
                }
            }
        }

        override fun bindView(item: MessageImageAttachItem, payloads: List<Any>) {
            // The transition name and the tag both come from the attachment id, so all attachments
            // without an id yet share the suffix -1.
            image.transitionName = "ATTACH_${item.uploadTask.attach.id}"
            image.tag = "ATTACH_${item.uploadTask.attach.id}"

            // Without payloads both the status (2) and the attachment (4) are rebound
            val newFlags = when {
                // Payloads that are not ItemCounter are ignored. A bind whose payloads hold only
                // other types therefore rebinds neither part and just runs onItemAttached.
                payloads.isEmpty() -> 6
                else -> payloads.fold(0) { flags, payload ->
                    when (payload) {
                        is ItemCounter -> MessageFlags.addFlag(flags, payload.count)
                        else -> flags
                    }
                }
            }

            // An attachment change hides the upload views before loading. The collectors started
            // by onItemAttached at the end can show them again while the id is still -1.
            if (MessageFlags.hasFlag(newFlags, 4)) {
                hideUploadViews()
                loadImage(item.uploadTask.attach)
            }

            if (MessageFlags.hasFlag(newFlags, 2)) {
                val icons = when {
                    // Flag 1024 on the item selects iconsForFlags; without it, iconsForNonSpecial
                    // builds the icons.
                    MessageFlags.hasFlag(item.flags, 1024) -> {
                        MessageItemFactory.iconsForFlags(item.flags, itemView.context)
                    }
                    else -> {
                        MessageItemFactory.iconsForNonSpecial(item.flags, itemView.context)
                    }
                }
                val first = icons.firstOrNull()
                statusFirst.setImageDrawable(first)
                statusFirst.visibility = if (first == null) View.GONE else View.VISIBLE
                // The last icon is dropped when it is the same as the first, so a single icon
                // appears only once; an empty list hides both views.
                val last = icons.lastOrNull().let { if (it == first) null else it }
                statusLast.setImageDrawable(last)
                statusLast.visibility = if (last == null) View.GONE else View.VISIBLE
            }
            // The upload subscriptions also run on every bind, not only when the item is attached.
            onItemAttached(item)
        }

        override fun unbindView(item: MessageImageAttachItem) {
            // Calls the base unbind first, then clears the image and hides the upload views so a
            // reused holder starts blank.
            super.unbindView(item)
            image.setImageDrawable(null)
            hideUploadViews()
        }

        private fun loadImage(attach: Attach) {
            val request: RequestBuilder<Drawable> = when (val uri = Uri.parse(attach.url)) {
                else -> {
                    val request = when {
                        // Content URIs load directly, as do GIF URIs while experimental GIFs are
                        // enabled. Every other URL is turned into an ImageUrl for the attachment.
                        uri.scheme == "content" -> {
                            imageRequest.load(uri)
                        }
                        AppFeatures.isExperimentalGifsEnabled() && uri.isGifUri() -> {
                            imageRequest.load(uri)
                        }
                        else -> imageRequest.load(ImageUrl.forAttach(attach))
                    }
                    // The same image option is applied whichever source was chosen.
                    request.apply(StringIds.imageOption)
                }
            }
            // clearOnDetach makes Glide clear the request when the view is detached and restart it
            // when the view is reattached.
            request.into(AttachImageTarget(image).clearOnDetach())
        }

        private fun hideUploadViews() {
            progressIndicator.visibility = View.GONE
            cancelUploading.visibility = View.GONE
            uploadingStatus.visibility = View.GONE
        }

        // Restarts animated drawables with endless looping and redraws the view on each frame
        private class AttachImageTarget(view: ImageView) : DrawableImageViewTarget(view) {
            override fun setResource(drawable: Drawable?) {
                // A null drawable skips super.setResource, leaving the current image in place.
                drawable?.let { super.setResource(it) }
                if (drawable is GifDrawable) {
                    drawable.setLoopCount(-1)
                    // This callback only invalidates the image view; its scheduling calls do
                    // nothing.
                    drawable.callback = object : Drawable.Callback {
                        override fun invalidateDrawable(who: Drawable) {
                            (view as ImageView).invalidate()
                        }

                        override fun scheduleDrawable(who: Drawable, what: Runnable, l: Long) {
                        }

                        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
                        }
                    }
                    drawable.start()
                }
            }
        }
    }

    companion object {
        /**
         * Gives the list a hook that forwards image clicks and cancel clicks on these items to the
         * two callbacks.
         */
        fun createDelegate(
            imageClick: (chatId: Long, messageId: Long, attachId: Long) -> Unit,
            cancelUploading: (MessageTask, UploadAttachTask) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return ImageAttachClickDelegate(imageClick, cancelUploading)
        }
    }
}
