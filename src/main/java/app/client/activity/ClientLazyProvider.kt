package app.client.activity

import hr.a_2
import app.navigation.BaseScreen
import app.navigation.BaseViewModel

internal class ClientLazyProvider(
    private val registry: a_2?,
    private val key: fr.a_2?,
    private val parameters: (() -> er.a_2)?,
    private val screen: BaseScreen
) : () -> BaseViewModel {

    override operator fun invoke(): BaseViewModel {
        // Falls back to the root scope when there is no scope or it yields nothing.
        val host =
            registry?.g<BaseViewModel>(ClientActivityViewModel::class, key, parameters) ?: screen.c0()
                .i()
                .d()
                .g<BaseViewModel>(ClientActivityViewModel::class, key, parameters)

        // Every invoke registers a new callback, which clears the returned view model when its k
        // hook runs.
        screen.l(ClosingControllerCallback(host))

        return host
    }
}
