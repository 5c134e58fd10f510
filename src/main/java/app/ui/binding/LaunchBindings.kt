package app.ui.binding

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches [block] in the binder's scope with [context] added (its elements take precedence). */
fun CoroutineViewBinder<*>.launchWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit) =
    binderScope.launch(context, block = block)
