/*
 * Delays getting a QuoteDao until invoke is called, then asks Koin for it with the stored
 * qualifier and parameters.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.db.dao.QuoteDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ProductRemovalDaoLazy(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> QuoteDao {
    override fun invoke(): QuoteDao {
        // An owner that implements KoinScopeComponent gets definitions from its own scope. All
        // other owners are served by the root scope.
        val store = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
        return store.get(QuoteDao::class, qualifier, parameters)
    }
}
