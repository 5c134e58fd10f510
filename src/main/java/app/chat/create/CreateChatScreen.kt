/*
 * A two-step chat creation screen: an embedded user picker collects a set of selected items, and a
 * floating confirm button either creates a direct chat at once or switches the same layout to a
 * title step. The mode field records which step is showing, and handleBack reads it to decide
 * whether to leave the screen or return to the picker. Chat creation runs under a loading dialog
 * and, on success, pops this screen before navigating to the new chat.
 */
package app.chat.create

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import co.quateto.gap.R
import app.dialogs.LoadingDialog
import app.ui.awaitFirst
import app.inputfield.bindErrorMessage
import app.inputfield.bindText
import app.navigation.BaseScreen
import app.navigation.setRootScreen
import app.parcel.EntityLink
import app.ui4.showDialog
import app.ui.binding.LifecycleViewBinder
import co.quateto.core.ui.view.input.InputFieldView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionParameters
import com.belbero.networking.LoadResult
import kotlinx.coroutines.launch
import selectusers.SelectUsersFragment
import com.bluelinelabs.conductor.Controller

internal class CreateChatScreen : BaseScreen() {

    /**
     * The view model is fetched from Koin on first use, and cancelAll runs after the controller is
     * destroyed so that pending work does not outlive the screen.
     */
    private val viewModel by lazy {
        val viewModel = getKoin().get<CreateChatViewModel>()
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    /**
     * Mode must change together with the visibilities set in showChatTitle and showUserSelect,
     * because handleBack relies only on this field.
     */
    private var mode = Mode.USER_SELECT

    private enum class Mode {
        USER_SELECT, CHAT_TITLE
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_create_chat) {
        val selectFragment = SelectUsersFragment(SelectionParameters.CreateChat)
        // The picker lives in a child router inside usersHolder, so hiding that holder hides the
        // picker while keeping its selection.
        getChildRouter(rootView!!.findViewById<FrameLayout>(R.id.usersHolder)).setRootScreen(selectFragment)
        showUserSelect()
        rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            handleBack()
        }
        val confirmButton = rootView!!.findViewById<FloatingActionButton>(R.id.confirm)
        val confirmBinder = LifecycleViewBinder(confirmButton, this@CreateChatScreen)
        // An empty set hides the confirm button. A single non-group user shows the person icon,
        // and anything else, such as two users or one group, shows the group icon.
        confirmBinder.collectFlow(
            selectFragment.selectedItems
        ) { selectedItems ->
            when {
                selectedItems.isEmpty() -> confirmButton.hide()
                selectedItems.size == 1 && selectedItems.first() !is SelectableUser.Group -> {
                    confirmButton.setImageResource(R.drawable.ic_person)
                    confirmButton.show()
                }

                else -> {
                    confirmButton.setImageResource(R.drawable.ic_group)
                    confirmButton.show()
                }
            }
        }
        confirmBinder.view.setOnClickListener {
            confirmBinder.owner.lifecycleScope.launch {
                // awaitFirst reads the selection as it is at tap time, not a value captured when
                // the listener was set.
                val selectedItems = selectFragment.selectedItems.awaitFirst()
                // A single user gets a chat right away; several users or a group need a title first
                if (selectedItems.size == 1 && selectedItems.first() !is SelectableUser.Group) {
                    createChat(this@bindLayout.context, selectedItems, it)
                } else {
                    showChatTitle()
                }
            }
        }
        bindView<InputFieldView>(R.id.chatTitle) {
            bindText(viewModel.name, true)
            bindErrorMessage(viewModel.errorMessage)
        }
        val createChatBinder = LifecycleViewBinder(
            rootView!!.findViewById<MaterialButton>(R.id.createChatButton),
            this@CreateChatScreen
        )
        createChatBinder.view.setOnClickListener {
            createChatBinder.owner.lifecycleScope.launch {
                // Only the selection is passed here, while the typed title reaches the view model
                // through the name binding above.
                createChat(this@bindLayout.context, selectFragment.selectedItems.awaitFirst(), it)
            }
        }
    }

    private suspend fun createChat(context: Context, selectedUsers: Set<SelectableUser>, view: View) {
        LoadingDialog.withLoading(context) {
            // The tapped view stays disabled while the request runs, which blocks repeated taps,
            // and it is re-enabled only on failure.
            view.isEnabled = false
            when (val result = viewModel.createChat(selectedUsers)) {
                is LoadResult.Success -> {
                    AnalyticsTracker.track(AnalyticsEvent.CHAT_CREATED)
                    // This screen is popped before the chat link is opened, so it does not stay
                    // beneath the new chat.
                    router.popController(this@CreateChatScreen)
                    navigateTo(EntityLink(result.payload.id))
                }

                is LoadResult.Failure -> {
                    // A failure with an API error on the chat.name field shows no dialog, while
                    // any other failure shows one.
                    if (!result.apiErrors.any { it.field == "chat.name" }) {
                        context.showDialog()
                    }
                    view.isEnabled = true
                }

                else -> Unit
            }
        }
    }

    private fun showChatTitle() {
        mode = Mode.CHAT_TITLE
        rootView!!.findViewById<FrameLayout>(R.id.usersHolder).visibility = View.GONE
        rootView!!.findViewById<FloatingActionButton>(R.id.confirm).visibility = View.GONE
        rootView!!.findViewById<InputFieldView>(R.id.chatTitle).visibility = View.VISIBLE
        rootView!!.findViewById<MaterialButton>(R.id.createChatButton).visibility = View.VISIBLE
    }

    private fun showUserSelect() {
        mode = Mode.USER_SELECT
        rootView!!.findViewById<FrameLayout>(R.id.usersHolder).visibility = View.VISIBLE
        rootView!!.findViewById<InputFieldView>(R.id.chatTitle).visibility = View.GONE
        rootView!!.findViewById<MaterialButton>(R.id.createChatButton).visibility = View.GONE
        // Clearing the name and error here means a title typed before going back is discarded.
        viewModel.name.value = ""
        viewModel.errorMessage.value = null
    }

    /**
     * The back press is always consumed. In the title step it returns to the picker and makes
     * confirm visible again, because showUserSelect does not touch that button.
     */
    override fun handleBack(): Boolean {
        when (mode) {
            Mode.USER_SELECT -> router.popController(this)
            Mode.CHAT_TITLE -> {
                showUserSelect()
                rootView!!.findViewById<FloatingActionButton>(R.id.confirm).visibility = View.VISIBLE
            }
        }
        return true
    }
}
