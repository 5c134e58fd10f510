/*
 * Provides DatabaseTransactions through Koin when invoked. Each invoke repeats the lookup, using
 * the owner's scope if it is a scope component and the root scope otherwise.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.chats.converter.DatabaseTransactions
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class SyncServiceLazy(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> DatabaseTransactions {
    override fun invoke(): DatabaseTransactions {
        val store = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
        // Resolution failures come out of this call as Koin exceptions.
        return store.get(DatabaseTransactions::class, qualifier, parameters)
    }
}
