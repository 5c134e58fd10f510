/*
 * Supplies an Android Context from Koin as a plain function, running the lookup again on each
 * invoke.
 */
package chat.component

import org.koin.core.annotation.KoinInternalApi
import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ContextDependencyProvider(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Context {

    override fun invoke(): Context {
        // An owner with its own scope resolves from that scope. Any other owner falls back to its
        // Koin instance's root scope.
        val scope = if (owner is KoinScopeComponent) {
            owner.scope
        } else {
            owner.getKoin().scopeRegistry.rootScope
        }
        // The qualifier and parameter factory are passed through unchanged, so a null qualifier
        // asks for the default Context definition.
        return scope.get<Context>(qualifier = qualifier, parameters = parameters)
    }
}
