package app.inputfield

import android.widget.EditText
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.ViewBinder
import app.ui.binding.textWithView
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.textfield.TextInputLayout
import java.lang.reflect.Field
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val errorField: Field by lazy(LazyThreadSafetyMode.NONE) {
    TextInputLayout::class.java
        .getDeclaredField("q")
        .also { it.isAccessible = true }
}

fun CoroutineViewBinder<InputFieldView>.errorMessage(message: Flow<CharSequence>) {
    bindCollectFlow(message) { view.setError(it) }
}

fun ViewBinder<InputFieldView>.setFocusLostListener(listener: (String) -> Unit) {
    view.inputField.setOnFocusChangeListener { v, hasFocus ->
        if (!hasFocus) {
            // Reports the current text only when focus is lost; gaining focus is ignored.
            listener.invoke((v as EditText).text.toString())
        }
    }
}

// Hint animation is turned on only after the first text has arrived
fun CoroutineViewBinder<InputFieldView>.text(
    inputText: Flow<CharSequence>,
    supportRTL: Boolean = false
) {
    textWithView(view.inputField, inputText, supportRTL)
    binderScope.launch {
        // Suspends until the first text arrives. If the flow completes without emitting, first()
        // throws NoSuchElementException and hint animation stays off.
        inputText.first()
        view.layout.setHintAnimationEnabled(true)
    }
}
