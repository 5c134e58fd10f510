package binding

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.ViewBinder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.flow.Flow
import app.ui.binding.bindOnRefresh as onRefresh
import app.ui.binding.bindRefreshing as refreshing
import app.ui.binding.text as boundText
import app.ui.binding.visibility as boundVisibility

/**
 * Shows the view while [data] is true and hides it otherwise: a floating button animates
 * (show/hide), any other view turns VISIBLE or GONE at once.
 */
fun <V : View> ViewBinder<V>.bindShow(data: Flow<Boolean>) = collectFlow(data) { show ->
    val view = view
    if (view is FloatingActionButton) {
        if (show) view.show() else view.hide()
    } else {
        view.visibility = if (show) View.VISIBLE else View.GONE
    }
}

/** [app.ui.binding.bindOnRefresh], under the package the assigned screens import it from. */
fun ViewBinder<SwipeRefreshLayout>.bindOnRefresh(block: () -> Unit) = onRefresh(block)

/** [app.ui.binding.bindRefreshing], under the package the assigned screens import it from. */
fun ViewBinder<SwipeRefreshLayout>.bindRefreshing(flow: Flow<Boolean>) = refreshing(flow)

/** [app.ui.binding.text], under the package the assigned screens import it from. */
fun <V : android.widget.TextView> CoroutineViewBinder<V>.text(flow: Flow<CharSequence?>, isTwoWay: Boolean = false) =
    boundText(flow, isTwoWay)

/** [app.ui.binding.visibility], under the package the assigned screens import it from. */
fun <V : View> CoroutineViewBinder<V>.visibility(flow: Flow<Boolean>) = boundVisibility(flow)
