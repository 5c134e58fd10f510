/*
 * Builds one page of an attachment gallery: an item that wraps an attachment with its text and
 * sender, and a holder that loads the picture and attaches an ImageViewer to it. On bind, the
 * holder starts coroutines in its scope. These try an animated GIF first, then a high-resolution
 * bitmap, then a thumbnail, then the normal gallery bitmap, and show the best one found. A
 * postponed activity enter transition is released once the image is about to draw. The companion's
 * delegate copies five gesture callbacks into each holder, and the viewer's listeners forward to
 * them.
 */
package co.quateto.gallery2

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFeatures
import app.delegate.ItemDelegate
import app.gallery.GalleryDrawables
import app.gallery.GalleryIds
import app.gallery.GalleryLayouts
import app.gallery.GalleryStrings
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.media.isGifUri
import app.parcel.GlideHolder
import app.ui.ContextUtils
import app.ui.DateFormatter
import app.viewer.ImageViewer
import activity.findActivity
import co.quateto.core.model.ImageUrl
import com.belbero.model.attachment.AttachWithText
import com.belbero.model.user.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * isHighlighted decides whether the image load releases the activity's postponed enter transition
 * once the first picture is shown.
 */
internal class ImageItem(private val attach: AttachWithText, private val user: User?, val isHighlighted: Boolean)
    : DecoratedItem<ImageItem.Holder>() {

    override val layoutRes: Int = GalleryLayouts.item_image

    override fun getViewHolder(v: View) = Holder(v)

    override val type: Int = GalleryIds.item_image

    /**
     * The attachment's id doubles as the item id, so each attachment maps to one stable id.
     */
    override fun generateId(): Long = attach.attach.id

    fun getAttach2(): AttachWithText = attach

    fun getText() = attach.text

    /**
     * Joins the sender's display name and the full date with a middle dot. listOfNotNull drops a
     * missing user, so the result is either "name · date" or the date alone.
     */
    fun getSubtitle() =
        listOfNotNull(user?.displayName, DateFormatter.formatFull(attach.attach.createdAt)).joinToString(" \u00B7 ")

    /**
     * Equality looks only at the attachment and ignores user and isHighlighted. This matches
     * hashCode below, which is also derived from the attachment alone.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true

        return other is ImageItem && attach == other.attach
    }

    override fun hashCode(): Int {
        return ContextUtils.hashOf(attach)
    }

    class Holder(view: View) : CoroutineViewHolder<ImageItem>(view) {

        private val imageView = itemView.findViewById<ImageView>(GalleryIds.image)
        private val progressBar = itemView.findViewById<ContentLoadingProgressBar>(GalleryIds.progress)

        /**
         * The gesture viewer currently attached to this holder. openViewer replaces it, and it is
         * cleared when the holder's scope is cancelled.
         */
        var viewer: ImageViewer? = null

        /**
         * The delegate from createCallbacks sets these. Until attachEvent runs they stay null, so
         * the viewer's events are dropped.
         */
        var onStartMoving: (() -> Unit)? = null
        var onStopMoving: (() -> Unit)? = null
        var onDismiss: ((Boolean) -> Unit)? = null
        var onClick: (() -> Unit)? = null
        var onTranslate: ((Float) -> Unit)? = null

        /**
         * Sets the bitmap and, if animate, recreates the viewer on it. If postponeAnimation, it
         * also waits for the next draw to release the enter transition.
         */
        private fun showBitmap(bitmap: Bitmap?, animate: Boolean = true, postponeAnimation: Boolean) {
            imageView.setImageBitmap(bitmap)
            if (animate) {
                openViewer()
            }

            if (postponeAnimation) {
                awaitPostponedEnter()
            }
        }

        /**
         * Registers a one-shot pre-draw listener that removes itself on its first call. The
         * activity's postponed enter transition therefore starts once, just before the image view
         * next draws, and returning true lets that draw go ahead.
         */
        private fun awaitPostponedEnter() {
            imageView.viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    imageView.viewTreeObserver.removeOnPreDrawListener(this)
                    val activity = imageView.context.findActivity()
                    activity?.startPostponedEnterTransition()
                    return true
                }
            })
        }

        private fun openViewer() {

            // Disposing the previous viewer first keeps a single viewer per holder when openViewer
            // runs again, for example after a thumbnail and then the full bitmap.
            viewer?.dispose()
            viewer = ImageViewer.create(imageView, itemView as ViewGroup) {

                setFullscreen(false)
                setGravity(Gravity.TOP)

                val ml = object: ImageViewer.MoveListener {

                    override fun onDismissed(view: ImageView) {
                        // Passes true while a viewer is still set on the holder, and false once it
                        // has been cleared.
                        onDismiss?.invoke(viewer?.let { true } ?: false)
                    }

                    override fun onMoveEnd(view: ImageView) {
                        onStopMoving?.invoke()
                    }

                    override fun onTranslated(view: ImageView, offset: Float) {
                        onTranslate?.invoke(offset)
                    }

                    override fun onMoveStart(view: ImageView) {
                        onStartMoving?.invoke()
                    }
                }
                setMoveListener(ml)

                setScaleListener(object: ImageViewer.ScaleListener {

                    override fun onScaleChanged(scale: Float, pivotX: Float, pivotY: Float) {

                        // A scale back to exactly 1 is reported through onStopMoving, the same
                        // signal as a finished drag.
                        if (scale == 1f) {
                            onStopMoving?.invoke()
                        }
                    }
                })

                setClickListener(object: ImageViewer.ClickListener {

                    override fun onClicked(view: ImageView) {
                        onClick?.invoke()
                    }
                })
            }
        }

        override fun bindView(item: ImageItem, payloads: List<Any>) {

            // Reset on each bind because the error path below switches to CENTER; otherwise a
            // recycled holder would keep that setting.
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            // The name is keyed by the attachment id, so attachment 42 gets "ATTACH_42".
            imageView.transitionName = "ATTACH_${item.getAttach2().attach.id}"

            // Suspends until the scope is cancelled, then releases the viewer
            scope.launch {

                // Nothing completes this deferred, so the await ends only through cancellation of
                // the scope. The finally block then disposes and clears the viewer.
                val initiated = CompletableDeferred<Unit>()

                try {

                    initiated.await()
                }
                finally {

                    viewer?.dispose()
                    viewer = null
                }
            }

            // Starts an 800 ms timer at bind, and the final step waits on it. The normal bitmap or
            // the error state is never applied sooner than 800 ms after bind, while the GIF and
            // high-resolution paths return without waiting.
            val postponeDeferred = scope.async { delay(800L) }

            val imageUri = Uri.parse(item.getAttach2().attach.url)

            scope.launch {

                // The GIF path runs only when both the feature flag and the URI check pass. If the
                // drawable comes back null, loading falls through to the bitmap steps.
                if (AppFeatures.isExperimentalGifsEnabled() && isGifUri(imageUri)) {
                    val gifDrawable = GlideHolder.loadGifDrawable(imageUri)

                    if (gifDrawable != null) {

                        gifDrawable.setLoopCount(-1)

                        // This callback only redraws the image view on invalidation; scheduling
                        // requests are ignored.
                        gifDrawable.callback = object : Drawable.Callback {

                            override fun invalidateDrawable(who: Drawable) {
                                imageView.invalidate()
                            }

                            override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
                            }

                            override fun unscheduleDrawable(who: Drawable, what: Runnable) {
                            }
                        }

                        imageView.setImageDrawable(gifDrawable)
                        openViewer()

                        if (item.isHighlighted) {
                            awaitPostponedEnter()
                        }

                        gifDrawable.start()
                        return@launch
                    }
                }

                // A high-resolution bitmap, when available, is shown with the viewer and ends the
                // load, with no progress bar and no timer.
                val hiresBitmap =
                    GlideHolder.loadImageUrlBitmap(
                        imageUrl = ImageUrl.forGallery(item.getAttach2().attach),
                        hires = true)

                if (hiresBitmap != null) {
                    showBitmap(hiresBitmap, true, item.isHighlighted)
                    return@launch
                }

                // As a fallback, a thumbnail is shown as a placeholder without a viewer. If there
                // is none, the transition is released right away so the screen does not stay
                // postponed.
                val thumbBitmap =
                    GlideHolder.loadImageUrlBitmap(
                        imageUrl = ImageUrl.forAttach(item.getAttach2().attach),
                        cancelCtrl = 500)

                if (thumbBitmap != null) {
                    showBitmap(thumbBitmap, false, item.isHighlighted)
                }
                else {

                    awaitPostponedEnter()
                }

                // The spinner covers only the normal-quality load.
                progressBar.show()

                val normalBitmap =
                    GlideHolder.loadImageUrlBitmap(
                        imageUrl = ImageUrl.forGallery(item.getAttach2().attach))

                progressBar.hide()

                postponeDeferred.await()

                // There are three outcomes. A normal bitmap replaces the thumbnail and gets a
                // viewer. Without it, the thumbnail gets the viewer it was first shown without.
                // With neither, an error icon is shown centred, along with a short toast.
                if (normalBitmap != null) {
                    showBitmap(normalBitmap, true, false)
                }
                else if (thumbBitmap != null) {
                    openViewer()
                }
                else {
                    if (item.isHighlighted) {
                        awaitPostponedEnter()
                    }

                    imageView.setImageResource(GalleryDrawables.load_error)
                    imageView.scaleType = ImageView.ScaleType.CENTER

                    Toast.makeText(imageView.context, GalleryStrings.load_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {

        /**
         * Builds the delegate that wires the gallery's gesture handlers into holders of this item.
         */
        fun createCallbacks(
            onStartMoving: () -> Unit,
            onStopMoving: () -> Unit,
            onDismiss: (Boolean) -> Unit,
            onClick: () -> Unit,
            onTranslate: (Float) -> Unit
        ): ItemDelegate<DecoratedItem<*>> {

            return object: ItemDelegate<DecoratedItem<*>>() {

                override fun getTargetView(viewHolder: RecyclerView.ViewHolder): View? {
                    // Compares the exact class, so any other holder type, including a subclass of
                    // Holder, gets no target view.
                    return if (viewHolder.javaClass == Holder::class.java) {
                        (viewHolder as Holder).itemView
                    }
                    else {
                        null
                    }
                }

                /**
                 * Casts without checking, so a holder of any other type throws ClassCastException
                 * here.
                 */
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    (viewHolder as Holder).also { holder ->
                        holder.onStartMoving = onStartMoving
                        holder.onStopMoving = onStopMoving
                        holder.onDismiss = onDismiss
                        holder.onClick = onClick
                        holder.onTranslate = onTranslate
                    }
                }
            }
        }
    }
}

/** The attachment and its message's text, as the gallery reads it. */
internal val ImageItem.attach2: AttachWithText get() = getAttach2()

/** The message's text, the gallery's title. */
internal val ImageItem.text: String get() = getText()

/** Sender and date, the gallery's subtitle. */
internal val ImageItem.subtitle: String get() = getSubtitle()

/** The gallery's page callbacks: [ImageItem.Companion.createCallbacks]. */
internal fun ImageItem.Companion.create(
    onStartMoving: () -> Unit,
    onStopMoving: () -> Unit,
    onDismiss: (Boolean) -> Unit,
    onClick: () -> Unit,
    onTranslate: (Float) -> Unit
) = createCallbacks(onStartMoving, onStopMoving, onDismiss, onClick, onTranslate)
