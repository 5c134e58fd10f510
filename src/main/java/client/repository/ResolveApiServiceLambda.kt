/*
 * Resolves a LongKeyCache from Koin each time it is invoked, acting as a no-argument function.
 */
package client.repository

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import cache.LongKeyCache

/**
 * The opt-in covers the internal Koin API reached through scopeRegistry when falling back to the
 * root scope.
 */
@OptIn(KoinInternalApi::class)
class ResolveApiServiceLambda(private val owner: KoinComponent, private val qualifier: Qualifier, private val parameters: ParametersDefinition) : () -> Any? {
    override fun invoke(): Any? {
        // Uses the owner's own scope when it has one, else the root scope.
        val scope = (owner as? KoinScopeComponent)?.scope ?: owner.getKoin().scopeRegistry.rootScope
        // The lookup uses the LongKeyCache class with the stored qualifier and parameters, so
        // every call repeats the resolution.
        return scope.get(LongKeyCache::class, qualifier, parameters)
    }
}
