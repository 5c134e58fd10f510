package app.ui.binding

import android.view.View
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Runs [block] in the binder's scope (on [context]) on every click of the view.
 */
fun <V : View> CoroutineViewBinder<V>.launchOnClick(context: CoroutineContext, block: suspend () -> Unit) {
    view.setOnClickListener { binderScope.launch(context) { block() } }
}
