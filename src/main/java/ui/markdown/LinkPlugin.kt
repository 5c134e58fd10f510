package ui.markdown

import fq.o_2
import gm.g_2
import gm.j_2
import gm.q_2

class LinkPlugin : gm.a_2() {
    private fun createSpan(configuration: g_2, props: q_2): Any {
        return LinkSpan(configuration, props)
    }

    override fun h(builder: j_2.a_2) {
        // Nodes of type `o_2` render with LinkSpan, which makes the link bold and removes the
        // underline.
        builder.b(o_2::class.java, ::createSpan)
    }
}
