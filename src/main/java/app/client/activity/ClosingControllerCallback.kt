package app.client.activity

import app.navigation.BaseViewModel
import com.bluelinelabs.conductor.Controller

internal class ClosingControllerCallback(
    private val host: BaseViewModel
) : Controller.LifecycleListener() {

    /**
     * Clears the held view model whenever postDestroy runs, whatever the controller passed.
     */
    override fun postDestroy(controller: Controller) {
        host.clear()
    }

}
