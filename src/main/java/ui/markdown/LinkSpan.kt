package ui.markdown

import android.graphics.Typeface
import android.text.TextPaint
import gm.q_2
import jm.g_2

class LinkSpan(configuration: gm.g_2, props: q_2) : g_2(
    configuration.e(),
    hm.b_2.e.c(props),
    configuration.b()
) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Set after the base state, so bold text and no underline override it.
        ds.typeface = Typeface.DEFAULT_BOLD
        ds.isUnderlineText = false
    }
}
