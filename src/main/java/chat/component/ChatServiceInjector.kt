@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package chat.component

import app.config.AppSettings
import app.scope.ScopeOwner
import app.scope.ScopedOwner
import app.keys.Key

/**
 * Acts as a factory function. Every invoke performs a fresh lookup, so nothing is cached between
 * calls.
 */
class ChatServiceInjector(
    private val owner: ScopeOwner,
    private val qualifier: Key,
    private val parameters: () -> org.koin.core.parameter.ParametersHolder
) : () -> AppSettings {

    // Resolves from the owner's own scope when it has one, else from the root scope
    override fun invoke(): AppSettings {
        val scope = (owner as? ScopedOwner)?.scopeKey ?: run {
            owner.koin.scopeRegistry.rootScope
        }
        return scope.get<AppSettings>(
            qualifier = qualifier,
            parameters = parameters
        )
    }
}
