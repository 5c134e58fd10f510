/*
 * Helpers that assign text to a TextView only when the content would change. Spanned values are
 * compared by equality, and other values are compared character by character.
 */
package app.ui.binding

import android.text.Spanned
import android.widget.TextView

fun contentDiffers(first: CharSequence?, second: CharSequence?): Boolean {
    if (first == null || second == null) {
        return true
    }
    if (first.length != second.length) {
        return true
    }
    for (index in first.indices) {
        if (first[index] != second[index]) {
            return true
        }
    }
    return false
}

fun TextView.setTextIfChanged(value: CharSequence?) {
    val currentText = text
    if (value === currentText) {
        return
    }
    // A null value counts as unchanged while the current text is empty.
    if (value == null) {
        if (currentText.isEmpty()) {
            return
        }
    } else if (value is Spanned) {
        if (value == currentText) {
            return
        }
    } else if (!contentDiffers(value, currentText)) {
        return
    }
    text = value
}
