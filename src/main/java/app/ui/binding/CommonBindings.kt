/*
 * Extension functions on ViewBinder that tie Android views to callbacks and flows. A pager's page
 * selection shows or hides a floating action button, and flows drive the button's visibility, its
 * icon and a swipe layout's refreshing spinner. A refresh gesture runs a block. The flow-based
 * bindings go through the binder's collectFlow.
 */
package app.ui.binding

import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.flow.Flow

fun ViewBinder<ViewPager>.bindFabToPager(
    button: FloatingActionButton,
    shouldShowButton: (page: Int) -> Boolean
) = with(view) {
    // Only page selections trigger this, so the button keeps its current state until the first
    // selection.
    addOnPageChangeListener(
        object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The predicate is consulted for every position; a false result hides the button.
                if (shouldShowButton(position)) {
                    button.show()
                } else {
                    button.hide()
                }
            }
        }
    )
}

fun ViewBinder<FloatingActionButton>.bindAnimatedIcon(
    data: Flow<Int>
) {
    collectFlow(data) { icon ->
        var animated = false
        // animated is fresh for each emitted icon, so each icon is set once, when the 250 ms spin
        // passes halfway.
        with(view.animate()) {
            rotationBy(360.0f)
                .setDuration(250L)
                .setInterpolator(FastOutSlowInInterpolator())
                .setUpdateListener { animation ->
                    // Swap the icon once, halfway through the spin.
                    if (animation.animatedFraction > 0.5f && !animated) {
                        animated = true
                        view.setImageResource(icon)
                    }
                }
                .withEndAction { view.rotation = 0f }
                .start()
        }
    }
}
fun ViewBinder<SwipeRefreshLayout>.bindOnRefresh(block: () -> Unit) {
    view.setOnRefreshListener {
        block()
    }
}

fun ViewBinder<SwipeRefreshLayout>.bindRefreshing(
    flow: Flow<Boolean>
) = collectFlow(flow) { isRefreshing ->
    view.setRefreshing(isRefreshing)
}

fun ViewBinder<FloatingActionButton>.bindShow(
    data: Flow<Boolean>
) = collectFlow(data) { show ->
    if (show) {
        view.show()
    } else {
        view.hide()
    }
}
