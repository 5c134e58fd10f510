/*
 * Calls block once with the starting position on construction, then with each page the ViewPager
 * selects.
 */
package app.analytics

import androidx.viewpager.widget.ViewPager

class PageSelectedListener(initialPosition: Int, private val block: (Int) -> Unit) : ViewPager.SimpleOnPageChangeListener() {
    init {
        block(initialPosition)
    }

    override fun onPageSelected(position: Int) {
        block(position)
    }
}
