package app.ui.binding

import android.view.View
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Runs [block] in the binder's scope (on [context]) on every click of the view; the coroutine is
 * cancelled with the view.
 */
fun <V : View> CoroutineViewBinder<V>.launchOnClick(context: CoroutineContext = EmptyCoroutineContext, block: suspend () -> Unit) {
    view.setOnClickListener { binderScope.launch(context) { block() } }
}
