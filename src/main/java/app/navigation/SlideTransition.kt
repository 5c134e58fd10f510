/*
 * Horizontal transition lasting 300 ms. The outgoing view shrinks to 90%, fades out and drifts a
 * third of the container's width. The incoming view grows back to full size and slides into place
 * without fading. Every animator runs together under one decelerating interpolator.
 */
package app.navigation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler

internal class SlideTransition : AnimatorChangeHandler(300L) {
    override fun getAnimator(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        toAddedToContainer: Boolean
    ): Animator {
        val animators = mutableListOf<Animator>()
        val width = container.width.toFloat()

        if (from != null) {
            animators += arrayOf(
                ObjectAnimator.ofFloat(from, View.SCALE_X, 1f, .9f),
                ObjectAnimator.ofFloat(from, View.SCALE_Y, 1f, .9f),
                ObjectAnimator.ofFloat(from, View.ALPHA, 1f, .0f),
                ObjectAnimator.ofFloat(from, View.TRANSLATION_X, 0f, width / if (isPush) -3 else 3)
            )
        }

        if (to != null) {
            animators += arrayOf(
                ObjectAnimator.ofFloat(to, View.SCALE_X, .9f, 1f),
                ObjectAnimator.ofFloat(to, View.SCALE_Y, .9f, 1f),
                ObjectAnimator.ofFloat(to, View.TRANSLATION_X, width / if (isPush) 1 else -3, 0f)
            )
        }

        return AnimatorSet().apply {
            // The interpolator set on the AnimatorSet applies to every child animator.
            interpolator = DecelerateInterpolator(2.5f)
            playTogether(animators)
        }
    }

    override fun resetFromView(from: View) {
        from.scaleX = 1f
        from.scaleY = 1f
        from.alpha = 1f
        from.translationX = 0f
    }
}
