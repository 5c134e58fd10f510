package app.adapter2

import adapter.Identifiable
import java.util.concurrent.atomic.AtomicLong

class NegativeIdGenerator<I : Identifiable> : AbstractItemIdentifier<I>() {

    /**
     * The first id handed out is -3, then -4, and so on.
     */
    private val counter = AtomicLong(-2)

    override fun identifierOf(identifiable: I): Long {
        return counter.decrementAndGet()
    }
}
