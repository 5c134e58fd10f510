/*
 * Lazily obtains UserRepository from Koin on each invocation, passing the stored qualifier and an
 * optional parameter factory, which may be null.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import app.user.UserRepository

@OptIn(KoinInternalApi::class)
class UserRepositoryProvider(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> UserRepository {

    override operator fun invoke(): UserRepository {
        // The owner's own scope is preferred when it implements KoinScopeComponent, so scoped
        // definitions can be found; otherwise the root scope of the owner's Koin is used.
        val scope = (scopeOwner as? KoinScopeComponent) ?.scope ?: scopeOwner.getKoin().scopeRegistry.rootScope

        return scope.get(
            clazz=UserRepository::class,
            qualifier=key,
            parameters=parameters
        )
    }

}
