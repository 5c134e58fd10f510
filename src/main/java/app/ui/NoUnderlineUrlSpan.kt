/*
 * A URL span that keeps `URLSpan`'s link styling but is drawn without an underline.
 */
package app.ui

import android.text.TextPaint
import android.text.style.URLSpan

class NoUnderlineUrlSpan(url: String) : URLSpan(url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // This runs after `super`, so it overrides the underline that `URLSpan` turns on.
        ds.isUnderlineText = false
    }
}
