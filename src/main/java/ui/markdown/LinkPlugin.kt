package ui.markdown

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.RenderProps
import org.commonmark.node.Link

class LinkPlugin : AbstractMarkwonPlugin() {
    private fun createSpan(configuration: MarkwonConfiguration, props: RenderProps): Any {
        return LinkSpan(configuration, props)
    }

    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
        // Nodes of type `Link` render with LinkSpan, which makes the link bold and removes the
        // underline.
        builder.setFactory(Link::class.java, ::createSpan)
    }
}
