package app.ui.binding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Binds [View] visibility to a [LiveData] of Boolean.
 * Perform UI binding by observing a `LiveData` and setting the visibility property.
 */
fun <V : View> LifecycleViewBinder<V>.bindVisibility(data: LiveData<Boolean>) {
    // The observer runs only while owner is at least STARTED and is removed when owner is
    // destroyed.
    data.observe(owner) { isVisible ->
        view.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}

/**
 * Binds the binder's own view; with twoWay true the data must be a MutableLiveData.
 */
fun <V: TextView> LifecycleViewBinder<V>.bindTextFromView(
    data: LiveData<out CharSequence>,
    twoWay: Boolean = false
) {
    bindText(view, data, twoWay)
}

/**
 * Binds [View] text to a [LiveData] of CharSequence.
 * Checks if the text is changed
 * If [isTwoWay] is true, attaches a [TextWatcher]
 * @param view -> the [TextView] to bind the text to.
 * @param data -> the [LiveData] of CharSequence to observe.
 * @param isTwoWay -> whether edits in the view are written back to [data].
 */
fun <V: View> LifecycleViewBinder<V>.bindText(view: TextView, data: LiveData<out CharSequence>, isTwoWay: Boolean) {
    // 1) Observe LiveData updates
    data.observe(owner) { newText ->
        view.setTextIfChanged(newText)
    }

    // 2) If two-way binding is needed, attach a TextWatcher to update LiveData
    // Two-way binding requires a MutableLiveData
    if (isTwoWay) {
        // The observer above is already registered when this throws.
        val mutableLiveData = data as? MutableLiveData<CharSequence>
            ?: throw IllegalArgumentException("LiveData must be mutable in two way text binding")
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // setValue must run on the main thread, where TextWatcher callbacks arrive; it
            // notifies observers even for equal text, so the observer above receives each edit
            // back.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Update the mutable LiveData's value
                mutableLiveData.value = s?.toString().orEmpty()
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        view.addTextChangedListener(watcher)
    }
}
