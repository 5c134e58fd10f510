/*
 * Supplies the Android Context from Koin on every call, using the owner's own scope or the root
 * scope, so callers can defer the lookup until a context is actually needed.
 */
package app.client.activity

import org.koin.core.annotation.KoinInternalApi
import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ContextResolver(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Context {
    override fun invoke(): Context {
        // Scoped components resolve from their own scope, others from the root scope.
        val key = if (owner is KoinScopeComponent) {
            owner.scope
        } else {
            owner.getKoin().scopeRegistry.rootScope
        }
        // Nothing is cached, so a missing definition fails at call time, not when the resolver is
        // built.
        return key.get(Context::class, qualifier, parameters)
    }
}
