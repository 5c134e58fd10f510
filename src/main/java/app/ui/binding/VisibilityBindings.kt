package app.ui.binding

import android.view.View
import androidx.core.view.isVisible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Shows the view while [visible] emits true and hides it (GONE) while it emits false, e.g. a save
 * button that appears once there are changes to save.
 */
fun <V : View> CoroutineViewBinder<V>.bindToPager(visible: Flow<Boolean>) {
    collectFlow(visible) { view.isVisible = it }
}

/**
 * Runs [action] in the binder's scope on every click; the coroutine is cancelled with the view.
 */
fun <V : View> CoroutineViewBinder<V>.launchOnClick(action: suspend () -> Unit) {
    view.setOnClickListener { binderScope.launch { action() } }
}
