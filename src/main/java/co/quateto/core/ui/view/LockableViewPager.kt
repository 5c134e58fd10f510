/*
 * A ViewPager whose paging can be switched off. While locked, it neither intercepts nor handles
 * touches, so swipes do not change pages.
 */
package co.quateto.core.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var locked = false

    fun setLocked(value: Boolean) {
        this.locked = value
    }


    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (!locked) super.onInterceptTouchEvent(event) else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (!locked) super.onTouchEvent(event) else false
    }

    /**
     * While locked, this answers false to any check of whether the pager can scroll sideways.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return if (!locked) super.canScrollHorizontally(direction) else false
    }

}
