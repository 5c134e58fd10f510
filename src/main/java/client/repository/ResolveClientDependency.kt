package client.repository

import org.koin.core.annotation.KoinInternalApi
import app.chats.converter.DatabaseTransactions
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Each call looks up DatabaseTransactions again. A null qualifier or parameters is passed to Koin
 * unchanged. The result is typed Any?, so callers must cast.
 */
@OptIn(KoinInternalApi::class)
class ResolveClientDependency(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
    // Resolves through the component's own scope when it has one, else through the root scope
    override fun invoke(): Any? = when (scope) {
        is KoinScopeComponent -> scope.scope
        else -> scope.getKoin().scopeRegistry.rootScope
    }.get(
        clazz = DatabaseTransactions::class,
        qualifier = qualifier,
        parameters = parameters
    )
}
