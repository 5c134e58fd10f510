/*
 * Fetches AuthService from Koin on every call rather than once, using the optional qualifier and
 * parameter factory it was built with.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.messaging.AuthService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class AuthServiceProvider(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AuthService {

    override operator fun invoke(): AuthService {
        // Owners that implement KoinScopeComponent resolve within their own scope, while plain
        // KoinComponents use the root scope.
        val scope = (scopeOwner as? KoinScopeComponent) ?.scope ?: scopeOwner.getKoin().scopeRegistry.rootScope
        return scope.get(
            clazz=AuthService::class,
            qualifier=key,
            parameters=parameters
        )
    }

}
