/*
 * A Glide view target that puts a loaded drawable into an AvatarImageView. While loading, after a
 * clear or after a failure, it shows a drawable set earlier through setPendingDrawable and ignores
 * the placeholder Glide passes in.
 */
package avatar

import android.graphics.drawable.Drawable
import app.res.R
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

internal class AvatarDrawableTarget(
    view: AvatarImageView
) : CustomViewTarget<AvatarImageView, Drawable>(view) {

    init {
        // The request is stored under its own view tag id, so it does not use the view's default
        // tag.
        useTagId(R.id.avatar_target_tag)
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        view.setImageDrawable(resource)
    }

    override fun onResourceLoading(placeholder: Drawable?) {
        // If no pending drawable was set, the view keeps whatever image it already shows.
        pendingDrawable?.let { view.setImageDrawable(it) }
    }

    override fun onResourceCleared(placeholder: Drawable?) {
        pendingDrawable?.let { view.setImageDrawable(it) }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        pendingDrawable?.let { view.setImageDrawable(it) }
    }

    private var pendingDrawable: Drawable? = null
    fun setPendingDrawable(drawable: Drawable?) {
        pendingDrawable = drawable
    }
}
