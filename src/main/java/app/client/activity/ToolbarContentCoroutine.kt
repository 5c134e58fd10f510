/*
 * Opens the screen's request menu, using the context of the view held by the given toolbar binder.
 */
package app.client.activity

import co.quateto.core.ui.view.ClickableToolbarView
import app.ui.binding.CoroutineViewBinder

internal class ToolbarContentCoroutine(
    private val screen: ClientActivityScreen,
    private val view: CoroutineViewBinder<ClickableToolbarView>
) {

    suspend operator fun invoke() {
        screen.showRequestMenu(view.view.context)
    }
}
