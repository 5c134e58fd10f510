/*
 * Runs the screen for inviting an employee. It shows an invite link that can be copied, shared or
 * refreshed, and an email form that sends an invite. It also switches between the form, a "no
 * licenses" view and a spinner by license availability, and offers a dialog to buy a license that
 * opens a feedback chat. The Koin view model holds the state and the suspend calls, and its work
 * is cancelled when the controller is destroyed. Results from the view model come back as actions,
 * which onAction turns into snackbars or closing the screen.
 */
package screen.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.dialogs.LoadingDialog
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.parcel.EntityLink
import app.module.R
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.ui.binding.enabled
import app.ui.binding.onClick
import app.ui.binding.text
import app.ui.binding.visibleIf
import app.ui4.showSnackbar
import app.ui3.CloseAction
import app.ui3.ToastMessage
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.bluelinelabs.conductor.Controller

class InviteEmployeeScreen : NavScreen() {

    /**
     * Fetched from Koin on first access, so the lifecycle listener is registered at most once per
     * screen instance.
     */
    private val viewModel: InviteEmployeeViewModel by lazy {
        getKoin().get<InviteEmployeeViewModel>().also { viewModel ->
            // Stops the view model's work once this screen is destroyed
            addLifecycleListener(object : Controller.LifecycleListener() {

                override fun postDestroy(controller: Controller) {
                    viewModel.cancelAll()
                }
            })
        }
    }

    override fun createBinder() = createLayoutBinder(R.layout.screen_invite_employee) {

        bindView<MaterialToolbar>(R.id.toolbar) {
            view.setNavigationOnClickListener {
                router.popCurrentController()
            }
        }

        // Copies the link value at click time with an empty clip label. The toast confirms the
        // copy even when the link value is null or empty.
        bindView<OutlineLayout>(R.id.invite_link_container) {
            view.setOnClickListener {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("", viewModel.inviteLink.value))

                Toast.makeText(context, R.string.link_copied, Toast.LENGTH_SHORT)
                    .show()
            }
        }

        bindView<TextView>(R.id.invite_link_text) {
            text(viewModel.inviteLink)
        }

        // Sends the current link as plain text through ACTION_SEND, so any app that accepts text
        // can receive it.
        bindView<MaterialButton>(R.id.share_button) {
            view.setOnClickListener {
                val shareIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, viewModel.inviteLink.value)
                    type = "text/plain"
                }
                startActivity(shareIntent)
            }
        }

        bindView<MaterialButton>(R.id.refresh_link_button) {
            view.setOnClickListener {
                viewModel.updateInviteLink()
            }
        }

        bindView<InputFieldView>(R.id.email_input) {
            bindText(viewModel.email, true)
            bindErrorMessage(viewModel.emailError)
        }

        bindView<MaterialButton>(R.id.invite_button) {
            // Disables the button while the invite form is loading, which stops a second invite
            // being sent before the first ends.
            enabled(viewModel.inviteForm.isLoading.map { !it })
            view.setOnClickListener {
                launchInvite(it.context)
            }
        }

        bindView<ScrollView>(R.id.content_scroll) {
            // hasAvailableLicenses has three states: true shows this content, false shows the
            // empty view and null shows the progress bar. Each state shows exactly one of the
            // three views.
            visibleIf(viewModel.hasAvailableLicenses) { it == true }
        }

        bindView<EmptyView>(R.id.no_licenses_view) {
            visibleIf(viewModel.hasAvailableLicenses) { it == false }
        }

        // Shown while the license availability is not known yet
        bindView<ProgressBar>(R.id.progress) {
            visibleIf(viewModel.hasAvailableLicenses) { it == null }
        }

        bindView<MaterialButton>(R.id.buy_license_button) {
            // Runs on the main dispatcher because the suspend price lookup must finish before the
            // dialog is built on the UI thread.
            onClick(Dispatchers.Main) {
                val price = viewModel.additionalLicencePrice()
                val currency = context.getString(R.string.profile_feedback)

                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.buy_license_title)
                    .setMessage(context.getString(R.string.buy_license_message, price, currency))
                    .setPositiveButton(R.string.buy_license_confirm) { dialog, _ ->
                        actionScope.launch {
                            // Navigates only when a chat id comes back. The screen pops first,
                            // then the chat opens on the root router. A null id leaves the screen
                            // open and shows nothing.
                            viewModel.feedbackChatId()?.let {
                                router.popCurrentController()
                                navigateTo(EntityLink(primaryId = it), rootRouter)
                            }
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ -> }
                    .show()
            }
        }
    }

    /**
     * Shows toast messages as snackbars on the activity's decor view and skips them when no
     * activity is attached. A close action pops this screen and any other action is ignored.
     */
    override fun onAction(action: RequestResult) {
        when (action) {
            is ToastMessage -> {
                activity?.window?.decorView?.let {
                    it.showSnackbar(action.resolveText(it.context))
                }
            }

            is CloseAction -> {
                router.popCurrentController()
            }

            else -> {}
        }
    }

    /**
     * Keeps the loading dialog up for the whole inviteEmployee call, then passes its result to
     * handleActions.
     */
    private fun launchInvite(context: Context) = actionScope.launch {
        LoadingDialog.withLoading(context) {
            handleActions(viewModel.inviteEmployee())
        }
    }
}
