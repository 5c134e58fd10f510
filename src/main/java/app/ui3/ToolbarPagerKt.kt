package app.ui3

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.navigation.ScreenPagerAdapter

/**
 * Syncs this toolbar with the page selected in [pager]: the previously
 * selected page's [ToolbarPageCallback] is deselected and the new one
 * selected.
 *
 * [initialPage] is applied when the pager gets an adapter while it had
 * none before.
 */
fun Toolbar.bind(pager: ViewPager, initialPage: Int) {
    // Null when the adapter isn't a ScreenPagerAdapter or the controller lacks the callback.
    val callbackForPage: (Int) -> ToolbarPageCallback? = { position ->
        (pager.adapter as? ScreenPagerAdapter)
            ?.getPageController(position) as? ToolbarPageCallback
    }

    val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {

        // -1 means nothing is selected yet, so no page is deselected first.
        private var lastPosition = -1

        override fun onPageSelected(position: Int) {
            if (lastPosition != -1) callbackForPage(lastPosition)?.onDeselected(this@bind)
            // onSelected runs only when no action view is expanded. lastPosition still advances.
            if (!this@bind.hasExpandedActionView()) callbackForPage(position)?.onSelected(this@bind)
            lastPosition = position
        }
    }

    pager.addOnPageChangeListener(pageChangeListener)

    pager.addOnAdapterChangeListener { viewPager, oldAdapter, newAdapter ->
        if (oldAdapter == null && newAdapter != null) {
            // The first adapter starts at initialPage and is synced straight away.
            pager.currentItem = initialPage
            pageChangeListener.onPageSelected(initialPage)
        }
        if (oldAdapter != null && newAdapter != null) {
            // A replaced adapter resyncs the toolbar with the current page.
            pageChangeListener.onPageSelected(viewPager.currentItem)
        }
    }

    // An adapter set before binding fires no change event, so sync now.
    if (pager.adapter != null) {
        pageChangeListener.onPageSelected(pager.currentItem)
    }
}
