/*
 * Koin definition for the threads deeplink handler. It ignores the scope and parameters and always
 * returns the shared ThreadsDeeplinkHandler object.
 */
package app.threads

import app.navigation.DeeplinkHandler
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class DeeplinkHandlerDefinition : Function2<Scope, ParametersHolder, DeeplinkHandler> {
    override fun invoke(viewModelScope: Scope, parameters: ParametersHolder): DeeplinkHandler {
        return ThreadsDeeplinkHandler
    }
}
