/*
 * Shows a channel creation form whose name input is bound to a view model, with a create button
 * enabled only while the name is not blank. Pressing create disables the button and runs the view
 * model's create call under a loading dialog. It then branches on the result: a long value opens
 * that entity and pops this screen, while a toast or message dialog result shows the problem and
 * re-enables the button. The view model is built lazily, and its work is cancelled after the
 * screen is destroyed.
 */
package app.createchannel

import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.view.doOnAttach
import app.dialogs.LoadingDialog
import app.inputfield.bindText
import app.navigation.NavScreen
import app.parcel.EntityLink
import app.ui.binding.enabledIf
import app.ui.binding.onClick
import app.ui3.LongValueAction
import app.ui3.MessageDialog
import app.ui3.ToastMessage
import app.ui4.showKeyboard
import app.ui.showToast
import co.quateto.core.ui.view.input.InputFieldView
import kotlinx.coroutines.delay
import co.quateto.gap.R
import com.bluelinelabs.conductor.Controller

class CreateChannelScreen: NavScreen() {

    // Resolved from the root Koin scope and released together with the screen
    private val viewModel: CreateChannelViewModel by lazy {
        val viewModel = getKoin().get<CreateChannelViewModel>()
        // The listener is added on first access, so cancellation only runs for a view model that
        // was actually created.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    override fun createBinder(): ScreenBinder {
        return bindLayout(R.layout.screen_create_channel) { rootView ->
            val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
            toolbar.setNavigationOnClickListener {
                router.popCurrentController()
            }

            bind<InputFieldView>(R.id.nameInput) {
                bindText(viewModel.name, true)
                // Shows the keyboard shortly after attaching unless something already has focus
                view.doOnAttach {
                    it.postDelayed({
                        if (it.findFocus() == null) {
                            view.editText.showKeyboard()
                        }
                    }, 100)
                }
            }

            bind<Button>(R.id.createButton) {
                // This is re-checked as the name changes, so a name of only whitespace keeps the
                // button disabled.
                enabledIf(viewModel.name) { it.isNotBlank() }

                onClick(binderScope.coroutineContext) {
                    // The button is disabled at once so repeated taps cannot start a second create
                    // while one is running.
                    view.isEnabled = false

                    LoadingDialog.withLoading(rootView.context) {
                        val result = viewModel.create()

                        when (result) {
                            is LongValueAction -> {
                                navigateTo(EntityLink(result.value))
                                // Waits 200 ms after navigateTo before this screen is popped.
                                delay(200)
                                router.popController(this@CreateChannelScreen)
                            }
                            is ToastMessage -> {
                                view.context.showToast(result.resolveText(view.context))
                                // The button is re-enabled only for failure results, so the user
                                // can edit the name and try again.
                                view.isEnabled = true
                            }
                            is MessageDialog -> {
                                result.show(view.context)
                                view.isEnabled = true
                            }
                        }
                    }
                }
            }
        }
    }
}
