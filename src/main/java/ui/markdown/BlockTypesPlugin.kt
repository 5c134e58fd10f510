/*
 * Turns off heading and thematic break parsing, so such lines stay ordinary text, and hands block
 * spacing to VisitHandler.
 */
package ui.markdown

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.core.CorePlugin
import org.commonmark.node.Heading
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

class BlockTypesPlugin : AbstractMarkwonPlugin() {
    override fun configureParser(builder: Parser.Builder) {
        // Starts from the core plugin's enabled block types and narrows that set.
        val blocks = CorePlugin.enabledBlockTypes()
        blocks.remove(Heading::class.java)
        blocks.remove(ThematicBreak::class.java)
        builder.enabledBlockTypes(blocks)
    }

    override fun configureVisitor(builder: MarkwonVisitor.Builder) {
        builder.blockHandler(VisitHandler())
    }
}
