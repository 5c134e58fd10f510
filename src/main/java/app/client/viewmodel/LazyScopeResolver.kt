/*
 * Resolves an InboxRepository from Koin only when invoked, so it can back a lazy lookup: a
 * KoinScopeComponent owner supplies its own scope, any other KoinComponent falls back to the root
 * scope, and the optional qualifier and parameter factory pass straight through to the lookup.
 */
package app.client.viewmodel

import org.koin.core.annotation.KoinInternalApi
import app.inbox3.InboxRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class LazyScopeResolver(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<Any?> {
    override fun invoke(): Any? {
        val scope = when (scopeOwner) {
            is KoinScopeComponent -> scopeOwner.scope
            else -> scopeOwner.getKoin().scopeRegistry.rootScope
        }
        return scope.get(InboxRepository::class, key, parameters)
    }
}
