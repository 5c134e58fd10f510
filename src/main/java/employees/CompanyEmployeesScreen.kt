/*
 * Shows a company's employee list and lets the current user act on an employee through a
 * long-press action sheet. The binder connects a RecyclerView and adapter to the view model's
 * employeeUpdates and switches between a progress bar and the list based on its load state. Each
 * action launches on mainScope and awaits a LoadResult from the view model. It shows a snackbar on
 * Success and a dialog on Failure, and ignores any other result. The view model is fetched lazily
 * from a Koin scope keyed by the view model's class name.
 */
package employees

import adapter.ItemAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belbero.model.Role
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import company.screen.CompanyViewModel
import app.config.AppFeatures
import app.coroutines.collectIn
import dialog.ActionSheetDialog
import screen.invite.InviteEmployeeScreen
import app.items2.UserItem
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.items3.DecoratedItem
import co.quateto.gap.R
import navigation.BaseScreen
import app.navigation.NavScreen.ScreenBinder
import app.navigation.navigate
import app.parcel.EntityLink
import app.parcel.IdHolder
import app.parcel.ListState
import org.koin.core.qualifier.named
import com.bluelinelabs.conductor.Controller
import co.quateto.gap.R as ThemeR
import app.ui4.showDialogFromView
import app.ui4.showSnackbar

class CompanyEmployeesScreen : BaseScreen() {
    /**
     * The scope id is a fixed class name, so every screen asking for it gets the same scope and
     * view model instance. The destroy listener is only added when no scope exists yet. As a
     * result, only the screen that creates the scope closes it. A screen that finds the scope
     * already open reuses it and leaves closing to its creator.
     */
    private val viewModel: CompanyViewModel by lazy {
        val scopeId = CompanyViewModel::class.java.name
        // The view model lives in its own scope, which is closed once this screen is destroyed
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, named(CompanyViewModel::class.java.name))
            .get<CompanyViewModel>(CompanyViewModel::class, null, null)
    }

    /**
     * Like the other action methods, this one only checks which kind of LoadResult came back. The
     * result's contents are read only when opening a chat.
     */
    private fun suspendUser(user: User) {
        mainScope.launch {
            when (val result = viewModel.suspendEmployee(user)) {
                is LoadResult.Success -> view.showSnackbar(R.string.employee_suspended)
                is LoadResult.Failure -> view?.let {
                    it.showDialogFromView()
                }
                else -> Unit
            }
        }
    }

    private fun switchRole(userId: Long, role: Role) {
        mainScope.launch {
            when (val result = viewModel.switchEmployeeRole(userId, role)) {
                is LoadResult.Success -> view.showSnackbar(R.string.employee_role_changed)
                is LoadResult.Failure -> view?.let {
                    it.showDialogFromView()
                }
                else -> Unit
            }
        }
    }

    private fun unsuspendUser(user: User) {
        mainScope.launch {
            // Without a free licence the user is sent to another screen instead
            if (!viewModel.hasAvailableLicences()) {
                rootRouter.navigate(InviteEmployeeScreen())
                return@launch
            }
            // This is reached only when a licence is available, so the unsuspend request is never
            // sent without one.
            when (val result = viewModel.unsuspendEmployee(user)) {
                is LoadResult.Success -> view.showSnackbar(R.string.employee_unsuspended)
                is LoadResult.Failure -> view?.let {
                    it.showDialogFromView()
                }
                else -> Unit
            }
        }
    }

    private fun kickUser(user: User, context: Context) {
        mainScope.launch {
            // The coroutine stays suspended until one of the two dialog buttons resumes it with
            // the user's choice, or the dialog is cancelled, which counts as declining.
            val result = suspendCancellableCoroutine<Boolean> { continuation ->
                MaterialAlertDialogBuilder(context)
                    .setMessage(requireActivity().getString(R.string.kick_employee_message, user.displayName()))
                    .setTitle(R.string.kick_employee_title)
                    .setPositiveButton(R.string.kick_employee_confirm) { dialog, _ ->
                        dialog.dismiss()
                        // Calling dismiss() does not trigger the OnCancelListener, so each way out
                        // of the dialog resumes the continuation exactly once.
                        continuation.resume(true)
                    }
                    .setNegativeButton(R.string.kick_employee_cancel) { dialog, _ ->
                        dialog.dismiss()
                        continuation.resume(false)
                    }
                    .setOnCancelListener { continuation.resume(false) }
                    .show()
            }
            // If the user declined or cancelled, nothing is sent to the view model.
            if (!result) return@launch

            when (val kickResult = viewModel.kickEmployee(user)) {
                is LoadResult.Success -> view.showSnackbar(R.string.employee_kicked)
                is LoadResult.Failure -> view?.let {
                    it.showDialogFromView()
                }
                else -> Unit
            }
        }
    }

    private fun openChat(userId: Long) {
        mainScope.launch {
            // On success, the payload id of the new chat is wrapped in an EntityLink and opened on
            // the root router.
            when (val result = viewModel.createDiscussionChat(userId)) {
                is LoadResult.Success -> navigateTo(EntityLink(result.payload.id), rootRouter)
                is LoadResult.Failure -> view?.let {
                    it.showDialogFromView()
                }
                else -> Unit
            }
        }
    }

    private fun showEmployeeMenu(context: Context, employeeItem: UserItem) {
        val user = employeeItem.user
        // The callback's value is passed to setHighlight on the pressed item, so the row's
        // highlight follows the sheet.
        ActionSheetDialog(context, true) {
            employeeItem.setHighlight(context, it)
        }.apply {
            setTitleText(R.string.employee_actions_title)

            // The kick action depends only on the profile not being isUser and on role management
            // being enabled. It is checked separately from the admin-only actions below.
            if (!viewModel.profile.isUser && AppFeatures.hasRoleManagement()) {
                addAction(R.drawable.ic_kick, R.string.action_kick) {
                    kickUser(user, context)
                }
            }

            if (viewModel.profile.isAdmin) {
                // The two checks on suspended are mutually exclusive, so an admin always sees
                // exactly one of suspend or unsuspend.
                if (!user.suspended) {
                    addAction(R.drawable.ic_suspend, R.string.action_suspend) {
                        suspendUser(user)
                    }
                }

                if (user.suspended) {
                    addAction(R.drawable.ic_unsuspend, R.string.action_unsuspend) {
                        unsuspendUser(user)
                    }
                }

                if (AppFeatures.hasRoleManagement()) {
                    // This toggles between the two roles: an ADMIN is offered USER and a USER is
                    // offered ADMIN. Any other role maps to null, and no switch action is added.
                    val newRole = when (user.companyRole) {
                        Role.ADMIN -> Role.USER
                        Role.USER -> Role.ADMIN
                        else -> null
                    }

                    if (newRole != null) {
                        // The label is built from the target role's title. For an ADMIN employee,
                        // it names the USER role.
                        val text = context.getString(R.string.action_switch_role, context.getString(newRole.title))
                        addAction(R.drawable.ic_switch_role, text) {
                            switchRole(user.id, newRole)
                        }
                    }
                }
            }

            // Chat is offered only to confirmed users.
            if (user.confirmed) {
                addAction(R.drawable.ic_chat, R.string.action_open_chat) {
                    openChat(user.id)
                }
            }

            // The profile action is added unconditionally, after all the conditional actions.
            addAction(R.drawable.ic_profile, R.string.action_open_profile) {
                navigateTo(IdHolder(user.id), rootRouter)
            }

            // The sheet is shown only if at least one action was added to it.
            if (hasActions()) {
                show()
            }
        }
    }

    override fun createBinder(): ScreenBinder {
        return createLayoutBinder(R.layout.screen_company_employees) { view ->
            val employeeListView = view.findViewById<RecyclerView>(R.id.recyclerView)
            val linearLayoutManager = LinearLayoutManager(employeeListView.context)

            // Setting the item animator to null turns off the RecyclerView's default item change
            // animations.
            employeeListView.itemAnimator = null
            employeeListView.layoutManager = linearLayoutManager
            employeeListView.addItemDecoration(DecoratedItem.createItemDecoration())
            // The divider colour is set through a static call on DecoratedItem, not on this list's
            // decoration instance.
            DecoratedItem.setDividerColor(ContextCompat.getColor(employeeListView.context, ThemeR.color.divider))

            val employeesAdapter = ItemAdapter<DecoratedItem<*>>()
            // A tap opens the tapped employee's profile unless that employee is the signed-in
            // user. A long press opens the action menu.
            employeesAdapter.addEventHook(UserItem.create(
                onClick = {
                    if (!viewModel.isCurrentUser(it.user.id))
                        navigateTo(IdHolder(it.user.id), rootRouter)
                },
                onLongClick = {
                    showEmployeeMenu(context, it)
                }))

            employeeListView.adapter = employeesAdapter
            // employeeUpdates receives both the RecyclerView and the adapter, and it feeds the
            // list from then on.
            viewModel.employeeUpdates.attach(view.findViewById(R.id.recyclerView), employeesAdapter)

            // LOADING shows only the progress bar, and EMPTY or LIST show only the list. Any other
            // state hides both views.
            viewModel.employeeUpdates.loadStateFlow.collectIn(actionScope) {
                view.findViewById<ProgressBar>(R.id.loadingView).isVisible = it == ListState.LOADING
                view.findViewById<RecyclerView>(R.id.recyclerView).isVisible = it == ListState.EMPTY || it == ListState.LIST
            }
        }
    }
}
