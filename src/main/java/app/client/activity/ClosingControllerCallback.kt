package app.client.activity

import app.navigation.BaseViewModel
import v9.d_2

internal class ClosingControllerCallback(
    private val host: BaseViewModel
) : d_2.e_2() {

    /**
     * Clears the held view model whenever k runs, whatever the controller passed.
     */
    override fun k(controller: d_2) {
        host.clear()
    }

}
