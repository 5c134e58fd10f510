package app.navigation

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

/**
 * Pushes [controller] on [router] (the counterpart of [popScreen]).
 */
fun pushScreen(router: Router, controller: Controller) = router.navigate(controller)

/**
 * Shows [controller] on [router] as a modal screen that slides up over the current one.
 */
fun presentScreen(router: Router, controller: Controller) = router.pushController(
    RouterTransaction.with(controller)
        .pushChangeHandler(VerticalChangeHandler())
        .popChangeHandler(VerticalChangeHandler())
)
