/*
 * Builds Markwon's link span from the theme, the destination stored in the render props and the
 * link resolver, then draws bold, underline-free text; calling super first lets these settings
 * override its styling.
 */
package ui.markdown

import android.graphics.Typeface
import android.text.TextPaint
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.core.CoreProps

class LinkSpan(configuration: MarkwonConfiguration, props: RenderProps) : io.noties.markwon.core.spans.LinkSpan(
    configuration.theme(),
    CoreProps.LINK_DESTINATION.require(props),
    configuration.linkResolver()
) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.typeface = Typeface.DEFAULT_BOLD
        ds.isUnderlineText = false
    }
}
