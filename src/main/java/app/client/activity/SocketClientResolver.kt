/*
 * Resolves the SocketClient from Koin at each invocation, so holders keep a function reference and
 * defer the lookup to the moment of use.
 */
package app.client.activity

import org.koin.core.annotation.KoinInternalApi
import app.route.SocketClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The opt-in covers the Koin internal API used to reach the root scope through the scope registry.
 */
@OptIn(KoinInternalApi::class)
class SocketClientResolver(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SocketClient {
    override fun invoke(): SocketClient {
        // Scoped components resolve from their own scope, others from the root scope.
        val key = if (owner is KoinScopeComponent) {
            owner.scope
        } else {
            owner.getKoin().scopeRegistry.rootScope
        }
        // The parameter factory is handed over without being called, so parameters are built only
        // during resolution.
        return key.get(SocketClient::class, qualifier, parameters)
    }
}
