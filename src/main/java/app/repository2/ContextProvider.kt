/*
 * Returns the Android Context registered in Koin and looks it up again on each call; a null key
 * selects the unqualified definition.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import android.content.Context
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ContextProvider(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> Context {

    override operator fun invoke(): Context {
        // The cast picks the owner's own scope when it has one, and otherwise the root scope of
        // the Koin it belongs to.
        val scope = (scopeOwner as? KoinScopeComponent) ?.scope ?: scopeOwner.getKoin().scopeRegistry.rootScope
        return scope.get(
            clazz=Context::class,
            qualifier=key,
            parameters=parameters
        )
    }

}
