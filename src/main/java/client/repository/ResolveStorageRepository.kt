/*
 * Looks up an AssignedRepository from Koin on every invoke, using the qualifier and parameters
 * held since construction.
 */
package client.repository

import org.koin.core.annotation.KoinInternalApi
import app.repository2.AssignedRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * The object holds no resolved instance, so repeated invokes each query the scope; because the
 * return type is Any?, callers must cast to AssignedRepository.
 */
@OptIn(KoinInternalApi::class)
class ResolveStorageRepository(
    private val scope: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Any? {
    // Resolves through the component's own scope when it has one, else through the root scope
    override fun invoke(): Any? = when (scope) {
        is KoinScopeComponent -> scope.scope
        else -> scope.getKoin().scopeRegistry.rootScope
    }.get(
        clazz = AssignedRepository::class,
        qualifier = qualifier,
        parameters = parameters
    )
}
