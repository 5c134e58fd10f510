/*
 * Koin definition that creates a fresh ThreadsViewModel on each call and ignores the scope and
 * parameters.
 */
package app.threads

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ThreadsViewModelDefinition : Function2<Scope, ParametersHolder, ThreadsViewModel> {
    override fun invoke(viewModelScope: Scope, parameters: ParametersHolder): ThreadsViewModel {
        return ThreadsViewModel()
    }
}
