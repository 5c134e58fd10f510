package ui.markdown

import fq.s_2
import gm.l_2

class VisitHandler : l_2.a_2 {

    override fun a(visitor: l_2, node: s_2) {
        visitor.y()
    }

    /**
     * Unlike `a`, this calls `y` only when `r` accepts the node.
     */
    override fun b(visitor: l_2, node: s_2) {
        if (visitor.r(node)) {
            visitor.y()
        }
    }
}
