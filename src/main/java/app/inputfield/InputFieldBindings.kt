package app.inputfield

import androidx.core.widget.doAfterTextChanged
import app.ui.binding.CoroutineViewBinder
import co.quateto.core.ui.view.input.InputFieldView
import kotlinx.coroutines.flow.Flow

/**
 * Shows each text of [text] in the field, unless the field already holds it (so the cursor stays
 * where the user typed).
 */
fun CoroutineViewBinder<InputFieldView>.setText(text: Flow<CharSequence>) = collectFlow(text) {
    if (view.editText.text?.toString() != it.toString()) {
        view.editText.setText(it)
    }
}

/**
 * Shows each message of [error] under the field; null clears it.
 */
fun CoroutineViewBinder<InputFieldView>.bindError(error: Flow<CharSequence?>) = bindErrorMessage(error)

/**
 * Calls [onChanged] with the field's text after each edit.
 */
fun CoroutineViewBinder<InputFieldView>.onTextChanged(onChanged: (String) -> Unit) {
    view.editText.doAfterTextChanged { onChanged(it?.toString().orEmpty()) }
}
