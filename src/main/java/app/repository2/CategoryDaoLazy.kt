/*
 * Resolves a PageDao from Koin on every call, so the lookup happens only when a caller actually
 * invokes it.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.db.dao.PageDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class CategoryDaoLazy(
    private val owner: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> PageDao {
    override fun invoke(): PageDao {
        val store = if (owner is KoinScopeComponent) owner.scope else owner.getKoin().scopeRegistry.rootScope
        // A null qualifier selects the unqualified PageDao definition. Koin throws if no matching
        // definition exists in the chosen scope.
        return store.get(PageDao::class, qualifier, parameters)
    }
}
