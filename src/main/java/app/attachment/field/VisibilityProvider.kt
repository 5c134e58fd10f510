/*
 * Chooses the keyboard action for a field based on whether it is shown last in a list.
 */
package app.attachment.field

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import kotlinx.coroutines.flow.MutableStateFlow

interface VisibilityProvider {
    val visible: MutableStateFlow<Boolean>

    fun applyImeOptions(view: EditText, isLast: Boolean) {
        // Multi-line fields are left untouched so their Enter key keeps inserting new lines;
        // single-line ones get Done when last, else Next.
        val isMultiline = (view.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0

        if (isMultiline) return

        view.imeOptions = if (isLast) {
            EditorInfo.IME_ACTION_DONE
        } else {
            EditorInfo.IME_ACTION_NEXT
        }
    }
}
