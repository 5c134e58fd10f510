package app.ui.binding

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * A binder of [view] whose collections run in [scope], so they stop with it.
 */
fun <V : View> ViewBinder(view: V, scope: CoroutineScope): CoroutineViewBinder<V> = CoroutineViewBinder(view, scope)

/**
 * The view is enabled while [flow]'s latest value is true.
 */
fun <V : View> ViewBinder<V>.bindEnabled(flow: Flow<Boolean>) = collectFlow(flow) { view.isEnabled = it }

