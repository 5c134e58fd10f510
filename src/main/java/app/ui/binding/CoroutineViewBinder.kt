package app.ui.binding

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import app.coroutines.collectIn
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Every collection launches in binderScope and stops when that scope is cancelled.
 */
open class CoroutineViewBinder<V : View> constructor(
    override val view: V,
    val binderScope: CoroutineScope
) : ViewBinder<V> {

    override fun <T> observeLiveData(data: LiveData<T>, block: (T) -> Unit) {
        data.asFlow()
            .onEach { block(it) }
            .launchIn(binderScope)
    }

    override fun <T> collectFlow(data: Flow<T>, block: suspend (T) -> Unit) {
        data.onEach { block(it) }
            .launchIn(binderScope)
    }

    fun <T> asyncProperty(
        data: Deferred<T>,
        block: suspend (T) -> Unit
    ) {
        binderScope.launch {
            // If the Deferred fails, await rethrows here and block never runs.
            block(data.await())
        }
    }

    open fun <T> collectIn(
        data: Flow<T>,
        context: CoroutineContext,
        collector: FlowCollector<T>
    ) {
        // The given context is combined with the scope's own, and its elements take precedence.
        data.collectIn(binderScope + context) { collector.emit(it) }
    }

    /** The bound view (for binders that read it as a call). */
    fun view(): V = view

    /** The short name the messenger screens use for [binderScope]. */
    val scope: CoroutineScope get() = binderScope

    /** Collects [data] in [binderScope], running [block] for each value (as [collectFlow]). */
    fun <T> bindSuspending(data: Flow<T>, block: suspend (T) -> Unit) = collectFlow(data, block)

    /** Runs [block] for each value of [data], as the LiveData overload does for LiveData. */
    fun <T> observeLiveData(data: Flow<T>, block: (T) -> Unit) = collectFlow(data) { block(it) }

    /** [collectFlow] in the form the assigned screens call it: `flow.collectFlow { }`. */
    @JvmName("collectEach")
    fun <T> Flow<T>.collectFlow(block: suspend (T) -> Unit) = collectFlow(this, block)
}
