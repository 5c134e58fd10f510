package app.navigation

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import app.coroutines.collectIn
import app.logging.ApplicationLog
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base screen class extending Conductor's Controller.
 * Provides lifecycle management, coroutine scopes, and Koin integration.
 *
 * Supports binder-driven UI setup via [createLayoutBinder].
 */
abstract class NavScreen(bundle: Bundle? = null) : Controller(bundle), LifecycleOwner, ViewModelStoreOwner, KoinComponent {
    
        /** View cache, cleared when the view is destroyed. */
        private var viewCache = mutableMapOf<Int, View>()

        /**
         * ViewModelStore for this screen.
         */
        override val viewModelStore = ViewModelStore()
        
        /**
         * Lifecycle events come only from the Conductor callbacks registered in init, not from the
         * host Activity.
         */
        private val lifecycleRegistry = LifecycleRegistry(this)
        
        override val lifecycle: Lifecycle
            get() = lifecycleRegistry
        
        /**
         * Navigator registry injected from Koin.
         */
        private val routerLazy: NavigatorRegistry by inject()
        
        /**
         * The same element goes into both scopes, so coroutines in mainScope and actionScope carry
         * one shared registry.
         */
        private val contextHolder = app.coroutines.JobRegistry()
        
        /**
         * Job for this screen's coroutine hierarchy.
         */
        protected val job: CompletableJob = SupervisorJob()
        
        /**
         * Child of [job] backing [actionScope].
         */
        protected val childJob: CompletableJob = SupervisorJob(job)
        
        /**
         * Main coroutine scope tied to the screen lifecycle.
         * Cancelled when the screen is destroyed.
         */
        protected val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main + job + contextHolder)
        
        /**
         * Action scope tied to the screen's view lifecycle.
         * Its coroutines are cancelled when the view is destroyed.
         */
        protected val actionScope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate + childJob + contextHolder)
        
        /**
         * Base ScreenBinder interface for binder-driven UI setup.
         * Provides declarative UI binding with layoutRes and onBind lambda.
         */
        interface ScreenBinder {
            // The getter is annotated so callers of layoutRes get layout resource checks.
            @get:androidx.annotation.LayoutRes
            val layoutRes: Int

            /**
             * Called after layout is inflated to bind widgets and observe state.
             * @param scope The binder scope with context and helper functions
             * @param view The inflated root view
             */
            val onBind: BinderScope.(view: android.view.View) -> Unit
        }
        
        /**
         * Scope available during binding operations.
         * Provides context and coroutine scope for view binding (viewScope), and access to Resources.
         */
        class BinderScope(
            val context: android.content.Context,
            val rootView: android.view.View,
            private val viewScope: CoroutineScope
        ) {
            /** Access to Resources for getDimensionPixelSize, getColorStateList, etc. */
            val resources: android.content.res.Resources get() = context.resources
            /**
             * Bind a view by ID and return its CoroutineViewBinder for further configuration.
             */
            fun <V : android.view.View> bindView(
                @androidx.annotation.IdRes viewId: Int,
                block: app.ui.binding.CoroutineViewBinder<V>.() -> Unit
            ): app.ui.binding.CoroutineViewBinder<V> {
                // The lookup is limited to this binding's root view, so the id must belong to the
                // inflated layout. V is taken from the call site.
                val view: V = rootView.findViewById(viewId)
                val binder = app.ui.binding.CoroutineViewBinder(view, viewScope)
                // The block runs synchronously, so all configuration is applied before bindView
                // returns.
                block(binder)
                return binder
            }
            
            /**
             * The short name most screens use for [bindView].
             */
            fun <V : android.view.View> bind(
                @androidx.annotation.IdRes viewId: Int,
                block: app.ui.binding.CoroutineViewBinder<V>.() -> Unit
            ): app.ui.binding.CoroutineViewBinder<V> = bindView(viewId, block)

            /**
             * Bind a custom view type that extends another View (e.g., LoaderButton).
             * Use this when you need access to custom binding methods like bindLoading().
             */
            fun <V : android.view.View, B : app.ui.binding.CoroutineViewBinder<V>> bindCustom(
                @androidx.annotation.IdRes viewId: Int,
                createBinder: (V, CoroutineScope) -> B,
                block: B.() -> Unit
            ): B {
                val view: V = rootView.findViewById(viewId)
                // The caller's factory builds the binder, which lets it return a
                // CoroutineViewBinder subclass with extra binding methods.
                val binder = createBinder(view, viewScope)
                block(binder)
                return binder
            }
            
            /**
             * Bind a view and run the suspending block in the view scope.
             */
            fun <V : android.view.View> bindSuspending(
                @androidx.annotation.IdRes viewId: Int,
                block: suspend (app.ui.binding.CoroutineViewBinder<V>) -> Unit
            ): app.ui.binding.CoroutineViewBinder<V> {
                val view: V = rootView.findViewById(viewId)
                val binder = app.ui.binding.CoroutineViewBinder(view, viewScope)
                // The block is launched rather than awaited, so this returns at once. The block is
                // cancelled together with viewScope.
                viewScope.launch { block(binder) }
                return binder
            }
        }
        
        /**
         * Internal implementation of ScreenBinder for layout-based binding.
         */
        private class LayoutBinder(
            override val layoutRes: Int,
            override val onBind: BinderScope.(view: android.view.View) -> Unit
        ) : ScreenBinder
        
        /**
         * Create a layout-based binder with declarative UI binding.
         * Use this from [createBinder] to define the UI layout and bindings.
         */
        protected fun createLayoutBinder(
            @androidx.annotation.LayoutRes layoutRes: Int,
            onBind: BinderScope.(view: android.view.View) -> Unit
        ): ScreenBinder = LayoutBinder(layoutRes, onBind)

        /**
         * The name most screens use for [createLayoutBinder].
         */
        protected fun bindLayout(
            @androidx.annotation.LayoutRes layoutRes: Int,
            onBind: BinderScope.(view: android.view.View) -> Unit
        ): ScreenBinder = createLayoutBinder(layoutRes, onBind)
        
        /**
         * Create the ScreenBinder for this screen.
         * Override this in your screen to define layout and binding logic.
         */
        protected abstract fun createBinder(): ScreenBinder
        
        /**
         * Get the screen binder, creating it if necessary.
         */
        private val binderLazy = lazy { createBinder() }
        /**
         * The binder is created once per screen instance and reused each time the view is
         * recreated. createBinder first runs in onCreateView.
         */
        protected val binder: ScreenBinder get() = binderLazy.value
        
        /**
         * The router of the outermost screen (the Activity's router), for screens nested in child
         * routers that open full-screen destinations.
         */
        val rootRouter: Router
            get() {
                var controller: Controller = this
                while (true) {
                    controller = controller.parentController ?: return controller.router
                }
            }

        /**
         * The root view of this screen; null while the screen has no view.
         */
        open val rootView: android.view.View?
            get() = view
        
        init {
            // The view is kept while the screen is detached, so postDestroyView and a fresh onBind
            // do not follow every detach.
            retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
            
            // Attach Conductor lifecycle callbacks
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postCreateView(controller: Controller, view: View) {
                    // The lifecycle order is CREATE on context, START on view creation, RESUME on
                    // attach, PAUSE before detach, STOP after detach or view destroy, DESTROY on
                    // screen destroy.
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                    // Bind declaratively
                    val binderWithLayout = binder
                    // Bindings run in actionScope, so they live until postDestroyView cancels its
                    // children.
                    val bindingScope = BinderScope(view.context, view, actionScope)
                    // onBind always runs before onViewCreated, so subclasses see widgets that are
                    // already bound.
                    binderWithLayout.onBind.invoke(bindingScope, view)
                    
                    // Allow subclasses to do additional setup
                    onViewCreated(view)
                }
                
                override fun postAttach(controller: Controller, view: View) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                }
                
                override fun postContextAvailable(controller: Controller, context: android.content.Context) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
                }
                
                override fun postDestroyView(controller: Controller) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    // Cancel the coroutines running in [actionScope].
                    childJob.cancelChildren()
                    clearViews()
                }
                
                override fun postDestroy(controller: Controller) {
                    // Clear ViewModelStore to clean up any ViewModels
                    viewModelStore.clear()
                    // Cancel the screen-lifecycle scope
                    mainScope.cancel()
                    ApplicationLog.info("Screen destroyed: ${controller::class.java.simpleName}")
                }
                
                override fun preDestroy(controller: Controller) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                }
                
                override fun preDetach(controller: Controller, view: View) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                    // Hide keyboard when leaving screen (opt-out via shouldHideKeyboard())
                    if (shouldHideKeyboard()) {
                        // Focus is cleared first so the focused field does not keep the keyboard
                        // requested.
                        view.clearFocus()
                        val imm = view.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) 
                            as? android.view.inputmethod.InputMethodManager
                        // Hiding uses the token of the detaching view. A missing
                        // InputMethodManager is skipped.
                        imm?.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                }
                
                override fun postDetach(controller: Controller, view: View) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                }
            })
        }
        
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
            // attachToRoot is false because Conductor adds the returned view to the container
            // itself.
            return inflater.inflate(binder.layoutRes, container, false)
        }
        
        /**
         * Called after the view has been created and binder has run.
         * Override this to perform additional setup like subscribing to events.
         */
        open fun onViewCreated(view: View) {
            // Override in subclasses
        }
        
        /**
         * Get the parent Activity for this screen.
         * @throws IllegalArgumentException if the screen has no Activity
         */
        fun requireActivity(): Activity {
            // This throws when the screen has no Activity, for example before the context is
            // available or after destroy.
            return activity ?: throw IllegalArgumentException()
        }
        
        /**
         * Hook to react to actions collected by [handleActions].
         */
        protected open fun onAction(action: RequestResult) {
        }
        
        open fun clearViews() {
            viewCache.clear()
        }
        
        /**
         * Collect actions in [actionScope] and deliver each to [onAction].
         */
        protected fun handleActions(actions: Flow<RequestResult>) {
            // Each call starts a new collection, and it stops when the view is destroyed. Calling
            // it from onViewCreated restarts it for every new view.
            actions.collectIn(actionScope) { action -> onAction(action) }
        }
        
        /**
         * Create a descriptive string for logging.
         */
        protected fun describeArgument(argument: Any): String {
            // The instanceId separates two screens of the same class. Class HomeScreen with
            // argument 42 gives "HomeScreen:42:" followed by the id.
            return "${this::class.java.simpleName}:$argument:$instanceId"
        }
        
        /**
         * Unified navigation method - navigates to a deeplink via the NavigatorRegistry.
         */
        fun navigateTo(deeplink: Deeplink, router: Router? = getRouter()) {
            try {
                // A deeplink with no matching navigator is ignored without logging.
                val navigator = routerLazy.getNavigator(deeplink) ?: return
                // A null router falls back to the current router when the call is made.
                navigator.navigateTo(router ?: getRouter(), deeplink)
            } catch (throwable: Throwable) {
                // Every Throwable, including errors, is logged and swallowed, so navigate never
                // throws to the caller.
                ApplicationLog.error(throwable)
                throwable.printStackTrace()
            }
        }
        
        /**
         * The keyboard is hidden on detach unless a subclass returns false.
         */
        protected open fun shouldHideKeyboard(): Boolean = true

        /**
         * Back press hook: true when the screen has handled it; otherwise the router goes back as usual.
         */
        open fun onBackPressed(): Boolean = false

        override fun handleBack(): Boolean = onBackPressed() || super.handleBack()

        /** [handleActions], under the name some screens call it by. */
        protected fun handleEvents(events: Flow<RequestResult>) = handleActions(events)

    companion object
}

/** The same screen base under the name some screens use. */
typealias BaseScreen = NavScreen

/** The same screen base under the name some screens use. */
typealias LayoutNavScreen = NavScreen
