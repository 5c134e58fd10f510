/*
 * Resolves a UserRepository from Koin whenever it is invoked, so it can be handed out as a plain
 * provider function.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.user.UserRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class UserServiceLazy(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> UserRepository {
    override fun invoke(): UserRepository {
        // The owner's scope is used only when the owner implements KoinScopeComponent. Otherwise
        // the lookup goes to the root scope.
        val store = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
        return store.get(UserRepository::class, qualifier, parameters)
    }
}
