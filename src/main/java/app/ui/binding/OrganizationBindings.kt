package app.ui.binding

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.flow.Flow

/**
 * Calls [onPageSelected] with each newly selected page, so the button can be pointed at that
 * page's action.
 */
fun ViewBinder<ViewPager>.bindFabOnPageChange(button: FloatingActionButton, onPageSelected: (position: Int) -> Unit) {
    view.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            button.show()
            onPageSelected(position)
        }
    })
}

/** Shows each drawable resource the flow emits as the button's icon. */
fun ViewBinder<FloatingActionButton>.bindImageResource(flow: Flow<Int>) =
    collectFlow(flow) { view.setImageResource(it) }

/** The view is visible while the flow's last value is true, gone otherwise. */
fun <V : View> ViewBinder<V>.bindVisible(flow: Flow<Boolean>) =
    collectFlow(flow) { view.visibility = if (it) View.VISIBLE else View.GONE }

/** The view is visible while [predicate] holds for the flow's last value, gone otherwise. */
fun <V : View, T> ViewBinder<V>.bindVisibleWhen(flow: Flow<T>, predicate: (T) -> Boolean) =
    collectFlow(flow) { view.visibility = if (predicate(it)) View.VISIBLE else View.GONE }
