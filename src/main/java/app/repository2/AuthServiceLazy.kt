/*
 * Supplies an AuthService on demand through Koin and repeats the lookup each time invoke runs,
 * because nothing is cached here.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.messaging.AuthService
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class AuthServiceLazy(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AuthService {
    override fun invoke(): AuthService {
        // An owner that has its own scope resolves from that scope. Any other owner falls back to
        // the root scope of its Koin instance.
        val store = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
        return store.get(AuthService::class, qualifier, parameters)
    }
}
