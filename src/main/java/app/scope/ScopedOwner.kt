package app.scope

import app.definitions.DefinitionScope

interface ScopedOwner: ScopeOwner{
    /**
     * Implementers supply only this key; store lookup comes from ScopeOwner.
     */
    val scopeKey: DefinitionScope
}
