package app.client.activity

import org.koin.core.scope.Scope
import app.navigation.BaseScreen
import app.navigation.BaseViewModel

@OptIn(org.koin.core.annotation.KoinInternalApi::class)
internal class ClientLazyProvider(
    private val registry: Scope?,
    private val key: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?,
    private val screen: BaseScreen
) : () -> BaseViewModel {

    override operator fun invoke(): BaseViewModel {
        // Falls back to the root scope when there is no scope or it yields nothing.
        val host =
            registry?.get<BaseViewModel>(ClientActivityViewModel::class, key, parameters) ?: screen.getKoin()
                .scopeRegistry
                .rootScope
                .get<BaseViewModel>(ClientActivityViewModel::class, key, parameters)

        // Every invoke registers a new callback, which clears the returned view model when its postDestroy
        // hook runs.
        screen.addLifecycleListener(ClosingControllerCallback(host))

        return host
    }
}
