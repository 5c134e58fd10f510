/*
 * A frame layout that hides the keyboard when the user touches away from the focused view. It
 * makes itself focusable ahead of its descendants, so focus can rest on the layout itself; every
 * check therefore ignores the case where the layout is the focused view. On each intercepted
 * touch, it finds the touched leaf view by walking the hierarchy in screen coordinates. Unless
 * that leaf is an EditText or the touch lands inside the focused view, it hides the keyboard and
 * then defers to the normal intercept handling.
 */
package co.quateto.core.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import app.ui4.hideKeyboard

class DefocusingFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {

    init {
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * Returns true only when a descendant other than this layout held focus and was asked to hide
     * its keyboard. Returns false when nothing or the layout itself is focused.
     */
    fun hideKeyboard() = findFocus()?.let { it.takeIf { it != this } }?.let {
        it.hideKeyboard()
        true
    } ?: false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        findFocus()?.let { it.takeIf { it != this } }?.let {
            // Touching another text field keeps the keyboard open, because focus is expected to
            // move there.
            findTargetView(this, ev)?.let {
                if (it is EditText)
                    return super.onInterceptTouchEvent(ev)
            }
            // A touch inside the focused view returns false at once, leaving that view to handle
            // it.
            return if (isTouchInside(it, ev))
                false
            else {
                it.hideKeyboard()
                super.onInterceptTouchEvent(ev)
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Descends depth-first into the first child, by index, whose screen rectangle holds the touch.
     * A TextInputLayout yields its inner editText, which can be null. A touch on a group's
     * padding, where no child matches, returns null rather than the group.
     */
    private tailrec fun findTargetView(root: ViewGroup, event: MotionEvent): View? {
        root.childCount.takeIf { it > 0 }?.let { childCount ->
            for (childIndex in 0 until childCount) {
                val child = root.getChildAt(childIndex)
                val isTouchInside = isTouchInside(child, event)
                val isTextInputLayout = child is TextInputLayout
                val isViewGroup = child is ViewGroup
                if (isTouchInside && isTextInputLayout)
                    return child.editText
                if (isTouchInside && isViewGroup)
                    return findTargetView(child, event)
                if (isTouchInside)
                    return child
            }
        }
        return null
    }

    /**
     * Both the view position and the event use raw screen coordinates, so nesting offsets cancel
     * out. For example, a view at (100, 200) measuring 50x40 gives the rectangle 100..150 by
     * 200..240, and a touch at (120, 230) falls inside. The right and bottom edges are excluded.
     */
    private fun isTouchInside(view: View, event: MotionEvent): Boolean {
        return IntArray(2).run {
            view.getLocationOnScreen(this)
            Rect(
                    get(0),
                    get(1),
                    get(0) + view.measuredWidth,
                    get(1) + view.measuredHeight
            )
        }.contains(event.rawX.toInt(), event.rawY.toInt())
    }
}
