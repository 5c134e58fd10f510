/*
 * Hosts one Conductor router for the app's screens, sets its root, and routes deeplinks that
 * arrive at creation or through new intents to a navigator found in the registry. A deeplink comes
 * either as a parcelable extra or as a URL parsed by the subclass. Unless the intent is marked
 * immediate, navigation waits in a coroutine until the back stack or a newly pushed controller is
 * ready. A change listener applies the window background whenever a non-opaque screen starts to
 * appear. A back press finishes the activity when the router has nothing left to pop.
 */
package app.navigation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import org.koin.android.ext.android.getKoin
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

abstract class BaseScreenActivity : AppCompatActivity(ResourceLayouts.activityBaseScreen) {
    /**
     * Fetched from Koin with no qualifier or parameters on first use, and the synchronized lazy
     * resolves it only once.
     */
    protected val navigatorRegistry: NavigatorRegistry by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get(NavigatorRegistry::class, null, null)
    }

    private val backgroundListener by lazy { WindowBackgroundListener() }

    /**
     * Null until onCreate attaches the router, and onNewIntent returns early while it is null.
     */
    var router: Router? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activityRouter = Conductor.attachRouter(
            this,
            findViewById<ViewGroup>(ResourceIds.container),
            savedInstanceState,
        )

        router = activityRouter

        // Registered with the activity as the lifecycle owner, so the callback only runs while the
        // activity is alive.
        onBackPressedDispatcher.addCallback(this, BackPressedCallback(activityRouter, this))

        // Added before setRoot, so the root's first change also reaches the background listener.
        activityRouter.addChangeListener(backgroundListener)

        // When Conductor restored a back stack from saved state, no new root is set, and the
        // background is applied directly instead.
        if (!activityRouter.hasRootController()) activityRouter.setRoot(RouterTransaction.with(createRootController()))
        else window.setBackgroundDrawableResource(backgroundResource)

        // Only on a fresh launch, because after recreation the intent's deeplink was already
        // routed and would navigate again.
        if (savedInstanceState == null) routeDeeplink(intent, activityRouter)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the latest intent.
        setIntent(intent)

        val router = router ?: return
        routeDeeplink(intent, router)
    }

    private fun routeDeeplink(intent: Intent, router: Router) {
        // A parcelable Deeplink extra takes precedence over the URL (the string extra, else the
        // intent's data, as a VIEW intent brings it). With neither, nothing
        // is launched.
        val deeplink = intent.getParcelableExtra<Deeplink>(Keys.DEEPLINK)
            ?: parseDeeplink(intent.getStringExtra(Keys.DEEPLINK_URL) ?: intent.dataString)
            ?: return

        // lifecycleScope cancels the wait when the activity is destroyed, and ExceptionLogger
        // receives any failure from the wait or the navigation.
        lifecycleScope.launch(ExceptionLogger) {
            val immediate = intent.getBooleanExtra(Keys.IMMEDIATE, false)
            if (!immediate && !isBackstackReady(router.backstack)) {
                // Wait until a pushed controller reports it is ready before navigating
                suspendCancellableCoroutine<Unit> { cont ->
                    val listener = object : ControllerChangeHandler.ControllerChangeListener {
                        override fun onChangeCompleted(
                            to: Controller?,
                            from: Controller?,
                            isPush: Boolean,
                            container: ViewGroup,
                            handler: ControllerChangeHandler
                        ) {
                            // Resumes only on a push to a ready entry, while pops and other
                            // controllers keep waiting. The listener is then removed so it cannot
                            // resume the continuation a second time.
                            if (isEntryReady(to) && isPush) {
                                cont.resume(Unit)
                                router.removeChangeListener(this)
                            }
                        }

                        override fun onChangeStarted(
                            to: Controller?,
                            from: Controller?,
                            isPush: Boolean,
                            container: ViewGroup,
                            handler: ControllerChangeHandler
                        ) {}
                    }
                    // Removes the listener if the coroutine is cancelled before a ready push
                    // arrives, so it does not outlive the wait.
                    cont.invokeOnCancellation { router.removeChangeListener(listener) }
                    router.addChangeListener(listener)
                }
            }

            // The lookup uses the deeplink's exact runtime class. With no registered navigator,
            // the deeplink is dropped without any error.
            navigatorRegistry.getNavigator(deeplink)?.navigateTo(router, deeplink)
        }
    }

    protected abstract fun createRootController(): Controller

    protected abstract fun parseDeeplink(url: String?): Deeplink?

    protected abstract fun hasOpaqueBackground(to: Controller?): Boolean

    protected abstract val backgroundResource: Int

    protected abstract fun isEntryReady(to: Controller?): Boolean

    protected abstract fun isBackstackReady(backstack: List<RouterTransaction>): Boolean

    private inner class WindowBackgroundListener : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeCompleted(
            to: Controller?,
            from: Controller?,
            isPush: Boolean,
            container: ViewGroup,
            handler: ControllerChangeHandler
        ) {}

        override fun onChangeStarted(
            to: Controller?,
            from: Controller?,
            isPush: Boolean,
            container: ViewGroup,
            handler: ControllerChangeHandler
        ) {
            // Only non-opaque incoming controllers set the background, and this listener never
            // clears it.
            if (to != null && !hasOpaqueBackground(to)) {
                window.setBackgroundDrawableResource(backgroundResource)
            }
        }
    }

    private class BackPressedCallback(
        private val router: Router,
        private val activity: BaseScreenActivity
    ) : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // handleBack returns false when the router has nothing to pop.
            if (!router.handleBack()) {
                activity.finish()
            }
        }
    }

    companion object {
        /**
         * The deeplink travels as the parcelable extra, so routeDeeplink uses it ahead of any URL.
         * The intent action is the application's package name followed by ".MAIN".
         */
        fun createIntent(
            context: Context,
            deeplink: Deeplink,
            immediate: Boolean = false
        ): Intent = Intent("${context.applicationContext.packageName}.MAIN")
            .putExtra(Keys.IMMEDIATE, immediate)
            .putExtra(Keys.DEEPLINK, deeplink)

        internal object Keys {
            const val DEEPLINK = "DEEPLINK"
            const val DEEPLINK_URL = "DEEPLINK_URL"
            const val IMMEDIATE = "IMMEDIATE"
        }
    }

    private object ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Only prints the stack trace, and the failed coroutine still ends.
            exception.printStackTrace()
        }
    }
}
