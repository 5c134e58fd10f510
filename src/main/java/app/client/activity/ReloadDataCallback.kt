/*
 * Plain callback that launches ReloadDataAction in the screen's coroutine scope, so the caller
 * returns without waiting for it.
 */
package app.client.activity

import kotlinx.coroutines.launch

private class ReloadDataCallback(private val screen: ClientActivityScreen) : () -> Unit {

    override operator fun invoke() {
        screen.coroutineScope.launch(
            block = ReloadDataAction(
                screen = screen,
            ),
        )
    }
}
