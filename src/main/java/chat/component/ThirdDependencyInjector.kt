@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package chat.component

import app.route.SocketClient
import app.scope.ScopeOwner
import app.scope.ScopedOwner
import app.keys.Key

/**
 * Acts as a factory function. Every invoke performs a fresh lookup, so nothing is cached between
 * calls.
 */
class ThirdDependencyInjector(
    private val owner: ScopeOwner,
    private val qualifier: Key,
    private val parameters: () -> org.koin.core.parameter.ParametersHolder
) : () -> SocketClient {
    // Resolves from the owner's own scope when it has one, else from the root scope
    override fun invoke(): SocketClient {
        val scope = (owner as? ScopedOwner)?.scopeKey ?: run {
            owner.koin.scopeRegistry.rootScope
        }
        return scope.get<SocketClient>(
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
