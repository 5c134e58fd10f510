/*
 * Looks up a LongKeyCache from Koin on every invocation, passing the stored qualifier and
 * parameter definition.
 */
package app.chat2

import org.koin.core.annotation.KoinInternalApi
import cache.LongKeyCache
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class RepositoryDependencyResolver(
    private val provider: KoinComponent,
    private val name: Qualifier?,
    private val filters: ParametersDefinition?
) : () -> LongKeyCache<*> {
    override fun invoke(): LongKeyCache<*> {
        // A KoinScopeComponent resolves from its own scope; any other component uses the root
        // scope.
        val scope = if (provider is KoinScopeComponent) provider.scope else provider.getKoin().scopeRegistry.rootScope
        // Koin matches on the raw LongKeyCache class, so the type argument is never checked here.
        return scope.get(LongKeyCache::class, name, filters)
    }
}
