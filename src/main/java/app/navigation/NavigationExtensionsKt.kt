package app.navigation

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

/**
 * Finish the current activity when the router does not handle back.
 */
fun Router.finishIfBackstackEmpty() {
    // handleBack returns false when the router did not handle back. The Activity is then finished
    // if there is one.
    if (!handleBack()) {
        activity?.finish()
    }
}

/**
 * Finish the current activity when the router could not pop a controller.
 */
fun Router.finishIfNoActiveStack() {
    // The Activity is finished when no controller could be popped.
    if (!popCurrentController()) {
        activity?.finish()
    }
}

/**
 * Push a [Controller] wrapped in a RouterTransaction with its simple class name as tag. It slides in
 * on push and back out on pop ([SlideTransition]); a screen that overrides its own handlers, such as
 * a [BaseBottomSheetScreen], keeps them.
 */
fun Router.navigate(direction: Controller) {
    // Two controllers of the same class get the same tag.
    pushController(
        RouterTransaction.with(direction).tag(direction::class.java.simpleName)
            .pushChangeHandler(SlideTransition())
            .popChangeHandler(SlideTransition())
    )
}

/**
 * Replace the top [Controller] with one wrapped in a RouterTransaction with its simple class name as
 * tag, sliding like [navigate].
 */
fun Router.replace(controller: Controller) {
    replaceTopController(
        RouterTransaction.with(controller).tag(controller::class.java.simpleName)
            .pushChangeHandler(SlideTransition())
            .popChangeHandler(SlideTransition())
    )
}

/**
 * Set the root [Controller] wrapped in a RouterTransaction with its simple class name as tag. The
 * whole backstack is dropped and the new root swaps in without animation.
 */
fun Router.setRootScreen(controller: Controller) {
    setRoot(RouterTransaction.with(controller).tag(controller::class.java.simpleName))
}

/**
 * Pop the top screen of [router], as the toolbar's back button does. When nothing could be popped the
 * activity is finished ([finishIfNoActiveStack]).
 */
fun popScreen(router: Router) {
    router.finishIfNoActiveStack()
}

/**
 * If the router has no root yet, set it. Otherwise, push the controller as a new transaction.
 */
fun Router.setOrPushRootController(controller: Controller) {
    val transaction = RouterTransaction.with(controller).tag(controller::class.java.simpleName)
    // On an empty router the controller becomes the root. Otherwise it is pushed on top, keeping
    // the existing stack.
    if (!hasRootController()) {
        setRoot(transaction)
    } else {
        pushController(transaction)
    }
}

/**
 * Create or reuse a scope and register a lifecycle listener to close it on destroy.
 */
fun NavScreen.koinScope(scopeId: String, qualifier: Qualifier): Scope {
    // A close listener is added only when this call will create the scope. A scope that already
    // exists is left for its creator to close.
    if (getKoin().getScopeOrNull(scopeId) == null) {
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                // The scope is looked up again at destroy because it may already have been closed
                // elsewhere.
                val scope = getKoin().getScopeOrNull(scopeId)
                if (scope != null) {
                    scope.close()
                }
            }
        })
    }
    // An existing scope is returned as is, so repeated calls with one scopeId share a single
    // scope.
    return getKoin().getOrCreateScope(scopeId, qualifier)
}

/**
 * The Koin scope [scopeId] made from the scope definition named [scopeLogger], closed when [screen]
 * is destroyed: [koinScope] in the form its callers use.
 */
fun scopeOf(screen: NavScreen, scopeId: String, scopeLogger: Qualifier): Scope =
    screen.koinScope(scopeId, scopeLogger)

/**
 * A view model of type [VM] from Koin, made on first read with [parameters] passed to its Koin
 * definition. It lives as long as the screen: its coroutines are cancelled
 * ([TaggedCoroutineHost.cancelAll]) when the screen is destroyed.
 */
inline fun <reified VM : TaggedCoroutineHost> NavScreen.viewModel(
    noinline parameters: ParametersDefinition? = null
): Lazy<VM> = lazy(LazyThreadSafetyMode.NONE) {
    getKoin().get<VM>(VM::class, null, parameters).also { viewModel ->
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
    }
}

/** The name several navigators use for [navigate]. */
fun Router.push(screen: Controller) = navigate(screen)

/** Pushes [controller] onto this router, the same as [navigate]. */
fun Router.navigateTo(controller: Controller) = navigate(controller)

/** Pushes [controller] onto this router, the same as [navigate]. */
fun Router.pushScreen(controller: Controller) = navigate(controller)
