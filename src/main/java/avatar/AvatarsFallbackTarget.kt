/*
 * A fixed-size Glide target that fills one indexed slot of a multi-avatar view. The slot shows the
 * fallback from the start, takes the loaded drawable when it arrives, and goes back to the
 * fallback on failure or clear.
 */
package avatar

import android.graphics.drawable.Drawable
import co.quateto.core.ui.view.avatar.AvatarsImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

internal class AvatarsFallbackTarget(
    width: Int,
    height: Int,
    private val index: Int,
    private val avatarsView: AvatarsImageView,
    private val fallbackDrawable: Drawable
) : CustomTarget<Drawable>(width, height) {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        avatarsView.setDrawableAt(index, resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        avatarsView.setDrawableAt(index, fallbackDrawable)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        avatarsView.setDrawableAt(index, fallbackDrawable)
    }

    /**
     * This runs at construction, before any load result, so the slot is never empty while it
     * waits.
     */
    init {
        avatarsView.setDrawableAt(index, fallbackDrawable)
    }
}
