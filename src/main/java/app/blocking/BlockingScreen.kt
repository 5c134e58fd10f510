/*
 * Shows a full-screen block built from a serializable Blocking value's icon, title, subtitle and
 * button resources. The value is also stored in the screen's arguments bundle, so the bundle
 * constructor can rebuild the screen. If the value is UPDATE_REQUIRED, the main button starts an
 * update; otherwise it logs out and makes the splash screen the root. An optional help button
 * opens a URL resource in a custom tab. The view model is fetched lazily, and its work is
 * cancelled when a change transition ends.
 */
package app.blocking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.bootstrap.BootstrapViewModel
import app.ui4.openInCustomTab
import app.ui4.warmUpChrome
import app.navigation.NavScreen
import app.navigation.setRootScreen
import co.quateto.gap.R
import app.ui3.CloseAction
import com.belbero.model.bootstrap.Blocking
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import kotlinx.coroutines.launch

class BlockingScreen : NavScreen {
    companion object

    private val blocking: Blocking

    /**
     * The value is kept in the field and also written to the arguments bundle under "BLOCKING",
     * which is the key the bundle constructor reads back on recreation.
     */
    constructor(blocking: Blocking) : super(Bundle().apply { putSerializable("BLOCKING", blocking) }) {
        this.blocking = blocking
    }

    /**
     * The bundle must hold the key written by the other constructor, because the result is cast
     * straight to Blocking.
     */
    constructor(bundle: Bundle) : this(bundle.getSerializable("BLOCKING") as Blocking)

    /**
     * Koin resolves the view model only on first access, and that same access registers the
     * cancelling listener, so the listener exists only once the view model has been used.
     */
    private val viewModel: BootstrapViewModel by lazy {
        getKoin().get<BootstrapViewModel>().also { vm ->
            addLifecycleListener(object : Controller.LifecycleListener() {
                // This runs at the end of each change transition of this controller, so cancelAll
                // fires on every completed transition and not only on removal.
                override fun onChangeEnd(controller: Controller, changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
                    vm.cancelAll()
                }
            })
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        warmUpChrome(view.context)
    }

    override fun createBinder() = bindLayout(R.layout.screen_blocking) { view ->
        val icon = view.findViewById<ImageView>(R.id.icon)
        val title = view.findViewById<TextView>(R.id.title)
        val subtitle = view.findViewById<TextView>(R.id.subtitle)
        val helpAction = view.findViewById<Button>(R.id.helpAction)
        val actionButton = view.findViewById<Button>(R.id.actionButton)
        icon.setImageResource(blocking.iconRes)
        title.setText(blocking.titleRes)
        subtitle.setText(blocking.subtitleRes)

        // The help button is shown only for a positive URL resource id; otherwise it keeps its
        // layout visibility and has no click handler.
        if (blocking.helpUrlRes > 0) {
            val help_action = helpAction
            help_action.visibility = View.VISIBLE
            help_action.setText(blocking.helpTitleRes)
            help_action.setOnClickListener { openHelp(it) }
        }
        val action_button = actionButton
        action_button.setText(blocking.actionTitleRes)
        // Only UPDATE_REQUIRED gets the update flow; every other blocking kind logs out instead.
        if (blocking == Blocking.UPDATE_REQUIRED) {
            action_button.setOnClickListener { immediateUpdate(it.context) }
        } else {
            action_button.setOnClickListener { logoutAndOpenSplash(it) }
        }
    }

    private fun openHelp(view: View) {
        Uri.parse(view.context.getString(blocking.helpUrlRes)).openInCustomTab(view.context)
    }

    private fun logoutAndOpenSplash(view: View) {
        mainScope.launch {
            // Navigation happens only when logout returns a CloseAction; any other result leaves
            // the user on this screen.
            when (viewModel.logout()) {
                is CloseAction -> {
                    rootRouter.setRootScreen(SplashScreen(null as Intent?))
                }

                else -> {}
            }
        }
    }

    private fun immediateUpdate(context: Context) = lifecycleScope.launch {
        val updateInfo = viewModel.checkUpdate()
        if (updateInfo == null) {
            // No in-app update available: fall back to the store page
            runCatching {
                val applicationId = context.packageName
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=$applicationId"))
                        .setPackage("com.android.vending")
                )
            }
        } else {
            // 1: immediate update type, 361: request code
            viewModel.updateManager.startUpdateFlowForResult(
                updateInfo,
                1,
                this@BlockingScreen::startIntentSenderForResult,
                361
            )
        }
    }
}
