/*
 * Hosts a screen's content inside a hideable bottom sheet within a coordinator layout, and removes
 * the screen from the router when the sheet is dragged to hidden or the area outside it is tapped.
 * Entry and exit animate through SheetFadeTransition, and subclasses can change the peek height
 * and the outside-tap behavior.
 */
package app.navigation

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

abstract class BaseBottomSheetScreen(args: Bundle? = null) : NavScreen(args) {

    init {
        overridePushHandler(SheetFadeTransition(duration = 150, fadeAllViews = false))
        overridePopHandler(SheetFadeTransition(duration = 150))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedViewState: Bundle?
    ): View {
        val view = inflater.inflate(ResourceLayouts.screenBottomSheet, container, false) as CoordinatorLayout

        val topSheet: FrameLayout = view.findViewById(ResourceIds.bottomSheet)
        // The listener sits on the coordinator root, so it fires for taps that no child consumes,
        // such as the area above the sheet.
        view.setOnClickListener { onContainerClick() }

        BottomSheetBehavior.from(topSheet).apply {
            setHideable(true)
            setPeekHeight(getPeekHeight(container.context.resources.displayMetrics))
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Dragging the sheet away pops this controller, so a hidden sheet never stays
                    // on the back stack.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) router.popCurrentController()
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    // no-op
                }
            })
        }

        topSheet.addView(
            inflater.inflate(
                binder.layoutRes,
                topSheet,
                false
            )
        )

        return view
    }

    protected open fun getPeekHeight(displayMetrics: DisplayMetrics): Int =
        (displayMetrics.heightPixels * 2 / 3)

    protected open fun onContainerClick() {
        router.popCurrentController()
    }
}
