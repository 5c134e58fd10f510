/*
 * Resolves AppSettings from Koin each time the object is called, so the lookup uses whichever
 * scope applies at that moment.
 */
package app.repository2

import org.koin.core.annotation.KoinInternalApi
import app.config.AppSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class AppSettingsProvider(
    private val scopeOwner: KoinComponent,
    private val key: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AppSettings {

    override operator fun invoke(): AppSettings {
        // A scope-aware owner supplies its own scope, and any other component falls back to the
        // root scope of its Koin instance.
        val scope = (scopeOwner as? KoinScopeComponent) ?.scope ?: scopeOwner.getKoin().scopeRegistry.rootScope
        return scope.get(
            clazz=AppSettings::class,
            qualifier=key,
            parameters=parameters
        )
    }

}
