package app.scope

import app.definitions.DefinitionContexts
import app.definitions.DefinitionStore

interface ScopeOwner {
    /**
     * Looks up the current context on every call instead of caching the store.
     */
    fun getKoin(): DefinitionStore = DefinitionContexts.current().get()
}
