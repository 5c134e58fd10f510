package ui.markdown

import fq.o_2
import gm.i_2
import gm.l_2
import gm.u_2
import java.util.regex.Pattern

class LinkPatternPlugin(
    private val pattern: Pattern,
    private val linkPrefix: String
) : gm.a_2(), hm.a_2.p_2 {

    private fun renderLink(visitor: l_2, s: String, start: Int, end: Int) {
        val configuration = visitor.s()
        val props = visitor.E()
        hm.b_2.e.d(props, s)
        u_2.j(
            visitor.p(),
            configuration.c().b(o_2::class.java).a(configuration, props),
            start,
            end
        )
    }

    override fun b(registry: i_2.a_2) {
        registry.b(hm.a_2::class.java).p(this).y(true)
    }

    override fun e(builder: hm.c_2.a_2) {
        builder.D(false)
    }

    override fun g(visitor: l_2, text: String, i: Int) {
        val m = pattern.matcher(text)

        while (m.find()) {
            val url = m.group()
            // Match offsets are relative to `text`. Adding `i` moves them to the output position.
            // For example, i=10 and a match at 3..7 give a span at 13..17.
            val start = m.start() + i
            val end = start + url.length

            // The prefix is added only to the link target. The span covers just the matched
            // characters.
            renderLink(visitor, linkPrefix + url, start, end)
        }
    }
}
