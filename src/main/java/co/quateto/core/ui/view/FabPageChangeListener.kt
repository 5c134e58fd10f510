/*
 * Keeps a floating action button hidden while a ViewPager is scrolling and shows it again once
 * scrolling goes idle.
 */
package co.quateto.core.ui.view

import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabPageChangeListener(
    private val pager: ViewPager,
    private val fab: FloatingActionButton,
    private val pageFilter: ((Int) -> Boolean)?
) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // With no pageFilter the result is null rather than false, so the button shows on
            // every page.
            if (pageFilter?.invoke(pager.currentItem) != false) {
                fab.show()
            }
        } else {
            fab.hide()
        }
    }
}
