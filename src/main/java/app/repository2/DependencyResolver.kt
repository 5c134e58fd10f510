/*
 * Acts as a () -> SettingDao function value that looks up a SettingDao in Koin for one component,
 * using the given qualifier and parameter supplier each time it is called.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.db.dao.SettingDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class DependencyResolver(
    private val owner: KoinComponent,
    private val key: Qualifier,
    private val parameters: () -> ParametersHolder,
) : () -> SettingDao {

    // Resolves from the component's own scope when it has one, otherwise from the root scope.
    override fun invoke(): SettingDao {
        val target = if (owner is KoinScopeComponent) {
            owner.scope
        } else {
            owner.getKoin().scopeRegistry.rootScope
        }
        // The parameter supplier goes to Koin as a function rather than a value, so it is invoked
        // only during this lookup.
        return target.get(SettingDao::class, key, parameters)
    }
}
