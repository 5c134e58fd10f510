package app.ui.binding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * show() and hide() animate the change, unlike visibility(), which sets it at once; collection
 * lasts as long as binderScope.
 */
fun <V: FloatingActionButton> CoroutineViewBinder<V>.animatedVisibility(flow: Flow<Boolean>) {
    flow.onEach { visibility ->
        if (visibility) {
            view.show()
        } else {
            view.hide()
        }
    }.launchIn(binderScope)
}
/**
 * Binds `view.setVisibility` to [Flow] values.
 * Perform UI binding by observing a `Flow` and setting the visibility property.
 */
fun <V : View> CoroutineViewBinder<V>.visibility(flow: Flow<Boolean>) {
    flow.onEach { visibility ->
        view.visibility = if (visibility) View.VISIBLE else View.GONE
    }.launchIn(binderScope)
}

/**
 * Binds `view.setEnabled` to [Flow] values.
 * Perform UI binding by observing a `Flow` and setting the enabled property.
 */
fun <V : View> CoroutineViewBinder<V>.enabled(flow: Flow<Boolean>) {
    flow.onEach { enabled ->
        view.isEnabled = enabled
    }.launchIn(binderScope)
}

/**
 * Binds [View.VISIBLE] or [View.GONE] to [Flow] values using the given [predicate].
 */
fun <V : View, T> CoroutineViewBinder<V>.visibleIf(flow: Flow<T>, predicate: (T) -> Boolean) {
    flow.onEach { value ->
        view.visibility = if (predicate(value)) View.VISIBLE else View.GONE
    }.launchIn(binderScope)
}

/**
 * Binds `setEnabled` to [Flow] values using the given [predicate].
 */
fun <V : View, T> CoroutineViewBinder<V>.enabledIf(flow: Flow<T>, predicate: (T) -> Boolean) {
    flow.onEach { value ->
        view.isEnabled = predicate(value)
    }.launchIn(binderScope)
}

/**
 * Binds `setText` and optionally `addTextChangedListener` to a [Flow] text value.
 */
fun <V : TextView> CoroutineViewBinder<V>.text(flow: Flow<CharSequence?>, isTwoWay: Boolean = false) {
    // Binds the binder's own view; two-way writing needs a MutableStateFlow, otherwise the binding
    // stays one-way.
    text(view, flow, isTwoWay)
}

/**
 * A throttled [View.OnClickListener] helper for coroutines, preventing rapid double-taps.
 */
fun <V : View> CoroutineViewBinder<V>.throttledClick(
    throttleDuration: Long = 250L,
    action: suspend () -> Unit
) {
    view.setOnClickListener(
        ThrottledClickListener(this, throttleDuration, action)
    )
}

/**
 * Each click launches a new coroutine with no throttling, so a slow action can run several times
 * at once.
 */
fun <V: View> CoroutineViewBinder<V>.onClick(
    context: CoroutineContext,
    action: suspend () -> Unit
) {
    view.setOnClickListener {
        binderScope.launch(context) {  action.invoke() }
    }
}

/**
 * Drops clicks for duration milliseconds after each accepted one by detaching itself, then
 * reattaching through the view's message queue.
 */
private class ThrottledClickListener(
    private val binder: CoroutineViewBinder<*>,
    private val duration: Long,
    private val action: suspend () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Temporarily remove listener to prevent concurrent execution
        v.setOnClickListener(null)
        // Not awaited: reattaching depends only on duration, so an action that takes longer than
        // duration can overlap the next accepted click.
        binder.binderScope.launch {
            action()
        }
        // Re-attach listener after delay
        v.postDelayed({ v.setOnClickListener(this) }, duration)
    }
}

/**
 * Binds the text of [view] to [flow].
 * In two-way mode, and only if [flow] is a [MutableStateFlow], edits in the view are written back to it.
 */
fun <V : View> CoroutineViewBinder<V>.text(view: TextView, flow: Flow<CharSequence?>, isTwoWay: Boolean) {
    binderScope.launch {
        // With isTwoWay false or any other Flow type, no watcher is created and edits are not
        // written back.
        val watcher = if (isTwoWay && flow is MutableStateFlow<*>) {
            val mutableFlow = (flow as MutableStateFlow<CharSequence?>)
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // A null text is stored as an empty String; StateFlow ignores a value equal to
                    // the current one, so echoing unchanged text emits nothing.
                    mutableFlow.value = s?.toString().orEmpty()
                }
                override fun afterTextChanged(s: Editable?) {}
            }
        } else {
            null
        }
        // The watcher is attached only after the first value has been set,
        // and removed once collection ends
        try {
            flow.collectIndexed { index, value ->
                view.setTextIfChanged(value)
                // Attaching only after the first setText keeps the initial value from being
                // written back into the flow.
                if (index == 0 && watcher != null) {
                    view.addTextChangedListener(watcher)
                }
            }
        } finally {
            // Also runs when binderScope is cancelled, so the watcher is removed whenever
            // collection ends.
            if (watcher != null) {
                view.removeTextChangedListener(watcher)
            }
        }
    }
}
