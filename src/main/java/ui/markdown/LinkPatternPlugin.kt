/*
 * Turns each regex match in rendered text into a link span whose destination is linkPrefix
 * followed by the matched text, while the span covers only the matched characters; links are drawn
 * without underline.
 */
package ui.markdown

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonPlugin
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.SpannableBuilder
import io.noties.markwon.core.CorePlugin
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.MarkwonTheme
import org.commonmark.node.Link
import java.util.regex.Pattern

class LinkPatternPlugin(
    private val pattern: Pattern,
    private val linkPrefix: String
) : AbstractMarkwonPlugin(), CorePlugin.OnTextAddedListener {

    private fun renderLink(visitor: MarkwonVisitor, s: String, start: Int, end: Int) {
        val configuration = visitor.configuration()
        val props = visitor.renderProps()
        CoreProps.LINK_DESTINATION.set(props, s)
        SpannableBuilder.setSpans(
            visitor.builder(),
            configuration.spansFactory().require(Link::class.java).getSpans(configuration, props),
            start,
            end
        )
    }

    override fun configure(registry: MarkwonPlugin.Registry) {
        // Registers for text-added callbacks and tells the core plugin a movement method is set
        // explicitly.
        registry.require(CorePlugin::class.java).addOnTextAddedListener(this).hasExplicitMovementMethod(true)
    }

    override fun configureTheme(builder: MarkwonTheme.Builder) {
        builder.isLinkUnderlined(false)
    }

    override fun onTextAdded(visitor: MarkwonVisitor, text: String, i: Int) {
        val m = pattern.matcher(text)

        while (m.find()) {
            val url = m.group()
            // Match offsets are relative to the added chunk, so i shifts them: a match at 4 of
            // length 6 in text added at 10 spans 14 to 20.
            val start = m.start() + i
            val end = start + url.length

            renderLink(visitor, linkPrefix + url, start, end)
        }
    }
}
