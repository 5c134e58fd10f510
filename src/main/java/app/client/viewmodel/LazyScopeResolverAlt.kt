/*
 * Resolves a UserRepository from Koin each time it is invoked: a KoinScopeComponent owner is
 * searched in its own scope, any other owner in the root scope of its Koin registry, with the
 * optional qualifier and parameter factory forwarded unchanged.
 */
package app.client.viewmodel

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.user.UserRepository

@OptIn(KoinInternalApi::class)
class LazyScopeResolverAlt(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        val scope = when (scopeOwner) {
            is KoinScopeComponent -> scopeOwner.scope
            else -> scopeOwner.getKoin().scopeRegistry.rootScope
        }
        return scope.get(UserRepository::class, key, parameters)
    }
}
