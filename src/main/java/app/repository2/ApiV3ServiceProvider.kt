/*
 * Acts as a function that resolves an ApiV3Service from Koin each time it is invoked, using the
 * stored qualifier and parameter factory.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import co.quateto.core.api.ApiV3Service
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ApiV3ServiceProvider(
    private val scopeOwner: KoinComponent,
    private val qualifier: Qualifier,
    private val parameters: () -> ParametersHolder
): () -> ApiV3Service {

    override operator fun invoke(): ApiV3Service {
        // A scoped owner's own scope is searched; any other owner falls back to the root scope.
        val scope = if (scopeOwner is KoinScopeComponent)
            scopeOwner.scope
        else
            scopeOwner.getKoin().scopeRegistry.rootScope
        return scope.get(ApiV3Service::class, qualifier, parameters)
    }

}
