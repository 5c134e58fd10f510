/*
 * Rebuilds the field text as it would read after the edit, then keeps or rejects the whole edit by
 * matching that text.
 */
package app.parcel

import android.text.InputFilter
import android.text.Spanned
import java.util.regex.Pattern

// Accepts only numbers with at most two decimal places.
class DecimalInputFilter : InputFilter {
    private val pattern = lazy {
        Pattern.compile("^([\\d]*)(\\.[\\d]{0,2})?$").toRegex()
    }

    override fun filter(
        source: CharSequence, start: Int, end: Int,
        dest: Spanned, dstart: Int, dend: Int,
    ): CharSequence? {
        // Typing 5 after 1.2 yields 1.25, which matches; 1.256 fails, and the empty return
        // discards that edit.
        val concat = dest.subSequence(0, dstart)
            .toString() + source.subSequence(start, end) +
            dest.subSequence(dend, dest.length)

        return if (pattern.value.matchEntire(concat) != null) null else ""
    }
}
