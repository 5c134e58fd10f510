/*
 * Animates bottom sheet screens by finding the sheet and padding views by id and running
 * translation and alpha animators on them together. Only one side animates per change: the
 * incoming view on push and the outgoing view on pop. A null view on the animated side leaves the
 * set empty, so the change completes at once.
 */
package app.navigation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.changehandler.AnimatorChangeHandler
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * On push, the incoming sheet rises and fades in. On pop, the outgoing sheet sinks and fades out.
 * The travel is half of the sheet's peek height.
 */
internal class SheetFadeTransition : AnimatorChangeHandler {
    constructor() : super()
    constructor(duration: Long) : super(duration)
    constructor(duration: Long, fadeAllViews: Boolean) : super(duration, fadeAllViews)

    override fun getAnimator(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        toAddedToContainer: Boolean
    ): Animator {
        val set = AnimatorSet()

        if (isPush) {
            if (to != null) {
                // Both ids must exist in the pushed view's layout, because a missing view fails
                // the non-null assignment.
                val topSheet: View = to.findViewById(ResourceIds.bottomSheet)
                // The padding view fades together with the sheet but is never translated.
                val paddingView: View = to.findViewById(ResourceIds.bottomSheetPadding)

                val bottomSheetBehavior: BottomSheetBehavior<View> =
                    BottomSheetBehavior.from(topSheet)

                // Example: if the peek height is 900, the sheet starts 450 px down and moves to 0.
                val startY = (bottomSheetBehavior.peekHeight / 2f)
                val endY = 0f

                set.playTogether(
                    ObjectAnimator.ofFloat(topSheet, View.TRANSLATION_Y, startY, endY),
                    ObjectAnimator.ofFloat(topSheet, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(paddingView, View.ALPHA, 0f, 1f)
                )
            }
        } else {
            if (from != null) {
                val topSheet: View = from.findViewById(ResourceIds.bottomSheet)
                val paddingView: View = from.findViewById(ResourceIds.bottomSheetPadding)

                val bottomSheetBehavior: BottomSheetBehavior<View> =
                    BottomSheetBehavior.from(topSheet)

                val startY = 0f
                // Example: with a peek height of 1600, the sheet sinks from 0 to 800 px while its
                // alpha goes from 1 to 0.
                val endY = (bottomSheetBehavior.peekHeight / 2f)

                set.playTogether(
                    ObjectAnimator.ofFloat(topSheet, View.TRANSLATION_Y, startY, endY),
                    ObjectAnimator.ofFloat(topSheet, View.ALPHA, 1f, 0f),
                    ObjectAnimator.ofFloat(paddingView, View.ALPHA, 1f, 0f)
                )
            }
        }

        return set
    }

    override fun resetFromView(from: View) {
        from.translationY = 0f
        from.alpha = 1f
    }
}
