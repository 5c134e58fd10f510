/*
 * Resolves an Android Context from Koin on each call, so callers can hold a function instead of
 * the Context itself, using the stored qualifier and parameter definition.
 */
package app.chat2

import org.koin.core.annotation.KoinInternalApi
import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ContextProvider(
    private val ownerProvider: KoinComponent,
    private val key: Qualifier?,
    private val paramsProvider: ParametersDefinition?
) : () -> Context {
    override fun invoke(): Context {
        // Scoped owners resolve from their own scope; any other component falls back to the root
        // scope.
        val scope = if (ownerProvider is KoinScopeComponent) ownerProvider.scope else ownerProvider.getKoin().scopeRegistry.rootScope
        return scope.get(Context::class, key, paramsProvider)
    }
}
