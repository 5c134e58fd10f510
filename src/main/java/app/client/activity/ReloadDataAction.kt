/*
 * Coroutine action that calls the view model's featureFlagsFlow and discards whatever it returns.
 */
package app.client.activity

import kotlinx.coroutines.CoroutineScope

internal class ReloadDataAction(private val screen: ClientActivityScreen) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        screen.viewModel.featureFlagsFlow()
    }
}
