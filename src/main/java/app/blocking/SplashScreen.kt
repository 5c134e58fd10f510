/*
 * Decides, when the splash layout binds, whether the app must block for an update, start an in-app
 * update flow, or go on to sign-in. checkUpdate compares a stored minimum version code with this
 * build and with the update info from BootstrapViewModel. It then navigates to a blocking state,
 * calls launchUpdate or calls login. login routes by stored credentials and the bootstrap payload.
 * Activity results and resume events feed back into login or launchUpdate, so a canceled update
 * flow still reaches sign-in.
 */
package app.blocking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.belbero.model.bootstrap.Blocking
import com.belbero.networking.LoadResult
import com.google.android.play.core.appupdate.AppUpdateInfo
import app.bootstrap.BootstrapViewModel
import com.bluelinelabs.conductor.Controller
import app.navigation.BaseScreen
import app.parcel.BlockingState
import app.parcel.IntentParcel
import app.parcel.MarkerParcel
import app.parcel.OptionalTypeHolder
import app.res.Layouts
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * launchIntent is stored in the bundle under KEY_INTENT so the Bundle constructor can rebuild the
 * same screen from it.
 */
class SplashScreen(
    private val launchIntent: Intent?,
) : BaseScreen(
    bundleOf("KEY_INTENT" to launchIntent),
) {

    // Resolved from the root Koin scope and cleared once this screen is destroyed
    private val service: BootstrapViewModel by lazy {
        val viewModel = getKoin().get<BootstrapViewModel>(BootstrapViewModel::class, null, null)
        // Because the property is lazy, this listener is registered only on first access, so
        // cancelAll runs after destroy only if the view model was used.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    constructor(bundle: Bundle) : this(
        launchIntent = bundle.getParcelable("KEY_INTENT"),
    )

    override fun createBinder() = createLayoutBinder(Layouts.splashScreen) {
        checkUpdate(this.context)
    }

    private fun checkUpdate(context: Context) {
        lifecycleScope.launch {
            val min = service.getMinVersionCode()
            // 793661 is the version code of this build
            val forceUpdate = min != -1L && 793661L < min
            when (val status = service.checkUpdate()) {
                // With no update info, only the minimum version decides between blocking and
                // login.
                null -> if (forceUpdate) {
                    navigateTo(BlockingState(Blocking.UPDATE_REQUIRED))
                } else {
                    login()
                }

                else -> when {
                    // 2: an update is available
                    status.updateAvailability() != 2 -> if (forceUpdate) {
                        navigateTo(BlockingState(Blocking.UPDATE_REQUIRED))
                    } else {
                        login()
                    }
                    // update types: 1 is immediate, 0 is flexible
                    forceUpdate && status.isUpdateTypeAllowed(1) ->
                        navigateTo(BlockingState(Blocking.UPDATE_REQUIRED))
                    // A forced update whose immediate type is allowed is already taken by the
                    // branch above. This test can therefore pass only when forceUpdate is false,
                    // so checkUpdate starts only flexible flows.
                    status.isUpdateTypeAllowed(if (forceUpdate) 1 else 0) -> {
                        launchUpdate(status, if (forceUpdate) 1 else 0)
                    }
                    else -> login()
                }
            }
        }
    }

    private fun login() {
        lifecycleScope.launch {
            if (!service.hasCredentials()) {
                navigateTo(MarkerParcel())
                // The splash is removed from the router once the credential screen is pushed.
                router.popController(this@SplashScreen)
                return@launch
            }
            when (val load = service.fetchBootstrap()) {
                is LoadResult.Success -> {
                    val blocking = load.payload.profile.blocking
                    when {
                        blocking != null -> navigateTo(BlockingState(blocking))
                        launchIntent != null -> {
                            // OptionalTypeHolder is pushed first, so the IntentParcel target sits
                            // above it.
                            navigateTo(OptionalTypeHolder())
                            navigateTo(IntentParcel(launchIntent))
                        }
                        else -> navigateTo(OptionalTypeHolder())
                    }
                }
                is LoadResult.Failure -> {
                    Timber.e("Ошибка логина ${load.error.message}")
                    // A failed bootstrap is logged and still leads to OptionalTypeHolder, and
                    // launchIntent is not used on this path.
                    navigateTo(OptionalTypeHolder())
                }
                else -> Unit
            }

        }
    }

    private fun launchUpdate(
        status: AppUpdateInfo,
        type: Int,
    ) {
        val manager = service.updateManager
        // The flow is started through this controller's startIntentSenderForResult so its result
        // returns to onActivityResult. Request code 361 marks an immediate flow and 362 a flexible
        // one.
        manager.startUpdateFlowForResult(
            status,
            type,
            { intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags,
                options,
            ->
                startIntentSenderForResult(
                    intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options,
                )
            },
            if (type == 1) 361 else 362,
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceling a flow of either type falls back to login. RESULT_OK completes only a flexible
        // (362) update, and other results are ignored.
        when (resultCode) {
            Activity.RESULT_CANCELED -> login()
            Activity.RESULT_OK -> when (requestCode) {
                362 -> service.updateManager.completeUpdate()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        lifecycleScope.launch {
            // With no update info, nothing happens on resume.
            val status = service.checkUpdate() ?: return@launch
            // 3: an update started by the app is already in progress
            if (status.updateAvailability() == 3) {
                // An update already in progress is resumed as an immediate flow.
                launchUpdate(status, 1)
            }
        }
    }

    companion object
}
