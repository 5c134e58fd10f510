/*
 * Shows a login form whose username and password fields are bound to a view model, and runs a
 * login when the sign-in button is tapped. createBinder wires up the views, starts a coroutine
 * that fills the fields with any stored credentials, and routes the view model's events to
 * onAction. A DeeplinkAction event first stores the current credentials through the auth service
 * and then navigates to the deeplink.
 */
package login

import activity.findActivity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import app.dialogs.LoadingDialog
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.messaging.AuthService
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.SlideTransition
import app.navigation.viewModel
import app.ui.binding.onClick
import app.ui4.hideKeyboard
import app.ui3.DeeplinkAction
import app.ui3.DefaultDialog
import app.ui3.ToastMessage
import co.quateto.core.ui.view.input.InputFieldView
import co.quateto.gap.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout.END_ICON_PASSWORD_TOGGLE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class LoginScreen : NavScreen() {

    private val loginViewModel by viewModel<LoginViewModel>()

    private val authService by inject<AuthService>()

    init {
        // Push and pop both use a slide transition, so the screen slides in and out the same way.
        overridePushHandler(SlideTransition())
        overridePopHandler(SlideTransition())
    }

    override fun createBinder(): NavScreen.ScreenBinder = createLayoutBinder(R.layout.screen_login) {
        bindView<MaterialToolbar>(R.id.toolbar) {
            view.setNavigationOnClickListener { router.popCurrentController() }
        }

        bindView<InputFieldView>(R.id.login) {
            bindText(loginViewModel.username, true)
            bindErrorMessage(loginViewModel.usernameError)
        }

        bindView<InputFieldView>(R.id.password) {
            // The characters are masked, and the end icon is set to the password toggle and made
            // visible so the user can reveal the text.
            view.editText.transformationMethod = PasswordTransformationMethod.getInstance()
            view.inputLayout.endIconMode = END_ICON_PASSWORD_TOGGLE
            view.inputLayout.isEndIconVisible = true
            bindText(loginViewModel.password, true)
            bindErrorMessage(loginViewModel.passwordError)
        }

        bindView<Button>(R.id.signIn) {
            // Hiding the keyboard and showing the loading dialog are view work, so the click runs
            // on the main dispatcher.
            onClick(Dispatchers.Main) {
                view.hideKeyboard()
                LoadingDialog.withLoading(this@createLayoutBinder.context) {
                    // When isUsernameValid returns true, internalLogin runs; otherwise login runs.
                    // Either call runs inside LoadingDialog.withLoading.
                    when (loginViewModel.isUsernameValid()) {
                        true -> loginViewModel.internalLogin()
                        false -> loginViewModel.login()
                    }
                }
            }
        }

        bindView<MaterialButton>(R.id.forgotPassword) {
            view.setOnClickListener {
                MaterialAlertDialogBuilder(it.context)
                    .setTitle(R.string.login_forgot_password)
                    .setMessage(R.string.login_forgot_password_text)
                    .setPositiveButton(R.string.login_forgot_password_go) { _, _ ->
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://${it.context.getString(R.string.login_forgot_password_link)}")
                        )
                        startActivity(intent)
                    }
                    .setNegativeButton(R.string.login_forgot_password_close) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()

            }
        }

        // fills the form with previously saved credentials
        mainScope.launch {
            // The fields stay empty if no activity is found or loadCredentials returns null.
            // Otherwise both fields are overwritten.
            context.findActivity()?.let {
                authService.loadCredentials(it)?.let { credentials ->
                    loginViewModel.username.value = credentials.login
                    loginViewModel.password.value = credentials.password
                }
            }

        }

        // Events the view model posts to mutableEvents are delivered to onAction.
        handleActions(loginViewModel.mutableEvents)
    }

    /**
     * Result types not listed here are ignored. A DefaultDialog is skipped when the view is
     * detached.
     */
    override fun onAction(action: RequestResult) {
        when (action) {
            is DefaultDialog -> view?.context?.let { action.show(it)}
            is DeeplinkAction -> {
                mainScope.launch {
                    // Credentials are saved before navigating, within the same coroutine. If the
                    // view is null, the save is skipped but navigation still happens.
                    view?.context?.let { saveCredentials(it) }
                    navigateTo(action.deeplink)
                }
            }
            is ToastMessage -> action.show(view)
            else -> {}
        }
    }

    /**
     * Passes the current field values to authService.signUp, using the user from loadUser. A null
     * displayName or imageUrl is sent as an empty string. Nothing is saved when no activity is
     * found.
     */
    private suspend fun saveCredentials(context: Context) {
        context.findActivity()?.let { activity ->
            val user = loginViewModel.loadUser()
            authService.signUp(
                activity = activity,
                login = loginViewModel.username.value,
                password = loginViewModel.password.value,
                displayName = user.displayName ?: "",
                iconUrl = user.imageUrl ?: ""
            )
        }
    }
}
