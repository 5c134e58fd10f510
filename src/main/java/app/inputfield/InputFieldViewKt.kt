/*
 * Binds an InputFieldView to flows and listeners: error text follows a flow, losing focus reports
 * the typed text, and text binding turns hint animation on once the first value arrives. A lazily
 * resolved reflective handle to a TextInputLayout field sits alongside.
 */
package app.inputfield

import android.widget.EditText
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.ViewBinder
import app.ui.binding.text
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.textfield.TextInputLayout
import java.lang.reflect.Field
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Resolved on first access without locking, so access should stay on one thread; a missing field
 * throws NoSuchFieldException then.
 */
internal val errorField: Field by lazy(LazyThreadSafetyMode.NONE) {
    TextInputLayout::class.java
        .getDeclaredField("endLayout")
        .also { it.isAccessible = true }
}

fun CoroutineViewBinder<InputFieldView>.bindErrorMessage(message: Flow<CharSequence?>) {
    collectFlow(message) { view.setError(it) }
}

fun ViewBinder<InputFieldView>.setFocusLostListener(listener: (String) -> Unit) {
    view.editText.setOnFocusChangeListener { v, hasFocus ->
        if (!hasFocus) {
            // The cast holds because the listener is only set on view.editText.
            listener.invoke((v as EditText).text.toString())
        }
    }
}

// Hint animation is turned on only after the first text has arrived
fun CoroutineViewBinder<InputFieldView>.bindText(
    inputText: Flow<CharSequence?>,
    supportRTL: Boolean = false
) {
    text(view.editText, inputText, supportRTL)
    binderScope.launch {
        // Suspends until the flow's first emission, so the hint animation stays off while the
        // initial text is set.
        inputText.first()
        view.inputLayout.setHintAnimationEnabled(true)
    }
}
