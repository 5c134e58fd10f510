/*
 * Supplies SimpleDataStore from Koin through a plain function call, resolving it on demand so
 * callers can hold the provider before the definition is needed.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.datastore.SimpleDataStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class SimpleDataStoreProvider(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SimpleDataStore {

    override operator fun invoke(): SimpleDataStore {
        // When the owner has no scope of its own, the lookup goes to the root scope, where only
        // root-level definitions are visible.
        val scope = (scopeOwner as? KoinScopeComponent) ?.scope ?: scopeOwner.getKoin().scopeRegistry.rootScope
        return scope.get(
            clazz=SimpleDataStore::class,
            qualifier=key,
            parameters=parameters
        )
    }

}
