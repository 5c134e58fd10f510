/*
 * Resolves the inbox contact LongKeyCache from Koin on each invocation, using the stored qualifier
 * and parameters. The lookup uses the owner's scope when the owner is a KoinScopeComponent, and
 * the root scope otherwise.
 */
package app.inbox3

import org.koin.core.annotation.KoinInternalApi
import cache.LongKeyCache
import com.belbero.model.inbox.InboxContact
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class InboxCacheProviderA(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parametersDefinition: ParametersDefinition?,
) : (() -> LongKeyCache<InboxContact>) {

    override fun invoke(): LongKeyCache<InboxContact> {
        val owner = scopeOwner
        // Use the owner's own scope if it has one, otherwise the root scope.
        val scope = if (owner is KoinScopeComponent) {
            owner.scope
        } else {
            owner.getKoin().scopeRegistry.rootScope
        }
        // The lookup is keyed by the raw LongKeyCache class plus the qualifier, so the qualifier
        // is what picks this contact cache over other LongKeyCache definitions.
        return scope.get(LongKeyCache::class, key, parametersDefinition)
    }
}
