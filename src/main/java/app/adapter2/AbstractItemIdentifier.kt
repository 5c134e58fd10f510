package app.adapter2

import adapter.Identifiable
import adapter.IdentifiableSupport

abstract class AbstractItemIdentifier<I : Identifiable> : IdentifiableSupport<I> {
    /**
     * Items that already have an identifier keep it, so repeat calls change nothing.
     */
    override fun identify(identifiable: I): I {
        // -1 marks an item that has no identifier yet
        if (identifiable.identifier == -1L) {
            identifiable.identifier = identifierOf(identifiable)
        }
        return identifiable
    }

    /**
     * Identifies in place and returns the same list.
     */
    override fun identifyAll(identifiables: List<I>): List<I> {
        identifiables.forEach(this::identify)
        return identifiables
    }
}
