package ui.markdown

import fq.j_2
import fq.y_2
import gm.l_2
import gq.d_2

class BlockTypesPlugin : gm.a_2() {
    override fun c(builder: d_2.b_2) {
        val blocks = hm.a_2.v()
        // Two block types are dropped from the default set before it is registered.
        blocks.remove(j_2::class.java)
        blocks.remove(y_2::class.java)
        builder.h(blocks)
    }

    override fun f(builder: l_2.b_2) {
        builder.a(VisitHandler())
    }
}
