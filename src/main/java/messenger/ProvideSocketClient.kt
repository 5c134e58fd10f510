/*
 * Resolves a SocketClient from Koin each time it is invoked; the owner's own scope is used when it
 * has one, and the root scope otherwise.
 */
package messenger

import org.koin.core.annotation.KoinInternalApi
import app.route.SocketClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
internal class ProvideSocketClient(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SocketClient {
    override fun invoke(): SocketClient {
        val scope = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
        // A null qualifier selects the unqualified definition, and a null parameters lambda passes
        // no parameters.
        return scope.get(qualifier = qualifier, parameters = parameters)
    }
}
