package client.repository

import app.keys.Key
import app.scope.ScopeOwner
import app.scope.ScopedOwner
import cache.LongKeyCache

/**
 * The lookup happens on each invoke, not when this object is built.
 */
class ResolveApiServiceLambda(private val owner: ScopeOwner, private val qualifier: Key, private val parameters: () -> Any) : () -> Any? {
    override fun invoke(): Any? {
        // Uses the owner's own scope when it has one, else the root scope.
        val scope = (owner as? ScopedOwner)?.scopeKey ?: owner.koin.scopeRegistry.rootScope
        // The parameters function is handed on as is and not called here.
        return scope.get(LongKeyCache::class, qualifier, parameters)
    }
}
