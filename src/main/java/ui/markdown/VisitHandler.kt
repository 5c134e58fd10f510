package ui.markdown

import io.noties.markwon.MarkwonVisitor
import org.commonmark.node.Node

class VisitHandler : MarkwonVisitor.BlockHandler {

    override fun blockStart(visitor: MarkwonVisitor, node: Node) {
        visitor.ensureNewLine()
    }

    /**
     * Unlike `blockStart`, this calls `ensureNewLine` only when `hasNext` accepts the node.
     */
    override fun blockEnd(visitor: MarkwonVisitor, node: Node) {
        if (visitor.hasNext(node)) {
            visitor.ensureNewLine()
        }
    }
}
