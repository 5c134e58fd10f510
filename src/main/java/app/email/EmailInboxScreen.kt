/*
 * Shows the email inbox list and, while its page is selected, adds filter and account-error items
 * to the shared toolbar. Two view models are each held in a Koin scope keyed by class name. The
 * first supplies accounts, profile and the list's filter and load state. The second supplies admin
 * status, the settings link and thread opening. When accounts exist, createBinder builds the
 * recycler once and drives the progress, refresh and empty views from the load-state flow;
 * otherwise it shows a no-accounts message. Taps on rows open an email or a thread, or show an
 * action sheet that depends on the email's fields, and navigation results are handled in onAction.
 */
package app.email

import android.content.Context
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import adapter.ItemAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.analytics.EntityKind
import app.callrecord.ClientCallTarget
import app.callrecord.InboxCallTarget
import app.coroutines.collectIn
import dialog.ActionSheetDialog
import app.ui4.addMenuItem
import app.ui4.openInCustomTab
import app.ui4.setEmptyState
import app.ui4.warmUpChrome
import call.item.EmailItem
import app.items3.DecoratedItem
import livedata.awaitNonNull
import app.main.R
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.navigate
import com.belbero.ui.views.EmptyView
import com.google.android.material.progressindicator.CircularProgressIndicator
import app.parcel.ContactMessage
import app.parcel.EmailParcel
import app.parcel.EntityLink
import app.parcel.ListState
import app.parcel.RectBounds
import app.selection.UserSelectionRequest
import app.results.loadClients
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import app.ui3.ToolbarPageCallback
import app.ui.binding.CoroutineViewBinder
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import leads.LeadsViewModel
import org.koin.core.qualifier.named

class EmailInboxScreen : NavScreen(), ToolbarPageCallback {

    /**
     * The scope is looked up by the class name. A postDestroy listener is added only when no scope
     * is open yet, so only the screen that opens the scope closes it.
     */
    private val sessionModel: InboxViewModel by lazy {
        val scopeId = InboxViewModel::class.java.name
        if (getKoin().getScopeOrNull(scopeId) == null) {
            // Close the model's scope together with this screen
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // getOrCreateScope reuses an open scope. A screen created while another still holds the
        // scope adds no listener and does not close the scope when it is destroyed.
        getKoin().getOrCreateScope(scopeId, named(scopeId)).get<InboxViewModel>()
    }
    /**
     * Uses the same scope-per-class pattern as sessionModel, but for LeadsViewModel, with its own
     * scope id and its own close-on-destroy listener.
     */
    private val inboxModel: LeadsViewModel by lazy {
        val scopeId = LeadsViewModel::class.java.name
        if (getKoin().getScopeOrNull(scopeId) == null) {
            // Close the model's scope together with this screen
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, named(scopeId)).get<LeadsViewModel>()
    }

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        // Runs as soon as a context exists, before the account error dialog can open its
        // custom-tab link.
        warmUpChrome(context)
    }

    /**
     * Menu items are added each time the page is selected. Their visibility is bound through a
     * CoroutineViewBinder tied to actionScope.
     */
    override fun onSelected(toolbar: Toolbar) {
        // The order values place this filter item after the account-error item, which uses order
        // 0.
        val previews = toolbar.menu.addMenuItem(
            R.id.action_inbox_filter,
            R.string.inbox_filter,
            R.drawable.ic_filter,
            showAs = 2,
            order = 1
        ) {
            rootRouter.navigate(InboxFilterScreen())
        }

        val settings = toolbar.menu.addMenuItem(
            R.id.action_account_error,
            R.string.account_error_title,
            R.drawable.ic_account_error,
            showAs = 2,
            order = 0
        ) {
            toolbar.context.showAccountErrorDialog()
        }
        val binder = CoroutineViewBinder(toolbar, actionScope)
        binder.binderScope.launch {
            // awaitNonNull suspends until the live data holds a list. The filter item, and an
            // accounts item if the menu has one, stay visible only when at least one account
            // exists.
            val accounts = sessionModel.accountsLiveData.awaitNonNull()
            val showEmail = accounts.isNotEmpty()
            previews.isVisible = showEmail
            binder.view.menu.findItem(R.id.action_accounts)?.isVisible = showEmail
        }
        // The filter icon switches to the active drawable while the flow reports true and back
        // when it reports false.
        binder.collectFlow(sessionModel.filterState.inboxFilterFlow) { isUnprocessed ->
            previews.setIcon(if (isUnprocessed) R.drawable.ic_filter_active else R.drawable.ic_filter)
        }
        binder.observeLiveData(sessionModel.hasVisibleAccounts) {
            settings.isVisible = it
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Accounts are reloaded each time the view is created, and this drives hasAccounts below.
        sessionModel.updateAccounts()
    }

    /**
     * Only deeplinks and toasts are handled; any other result type is ignored.
     */
    override fun onAction(action: RequestResult) {
        when (action) {
            is DeeplinkAction -> navigateTo(action.deeplink, rootRouter)
            is ToastMessage -> action.show(view)
        }
    }

    override fun createBinder(): NavScreen.ScreenBinder {
        return bindLayout(R.layout.screen_email_inbox) { view ->
            val recycler = view.findViewById<RecyclerView>(R.id.recycler)
            val progress = view.findViewById<CircularProgressIndicator>(R.id.progress)
            val refresh = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
            val emptyView = view.findViewById<EmptyView>(R.id.emptyView)

            // The observer can fire many times while the screen lives. The adapter check below
            // makes the list setup run once per view.
            sessionModel.hasAccounts.observe(this@EmailInboxScreen) { hasAccounts ->
                if (hasAccounts) {
                    // The list is set up once per view.
                    if (recycler.adapter != null) return@observe
                    val layoutManager = LinearLayoutManager(recycler.context)
                    recycler.itemAnimator = null
                    recycler.layoutManager = layoutManager
                    recycler.addItemDecoration(DecoratedItem.createItemDecoration())
                    DecoratedItem.setDividerColor(ContextCompat.getColor(recycler.context, R.color.divider))

                    val adapter = ItemAdapter<DecoratedItem<*>>()
                    adapter.addEventHook(
                        EmailItem.createAdapter(
                            openEmail = { id -> rootRouter.navigate(EmailScreen(id)) },
                            openEmailActions = { item -> context.showActions(item) },
                            openThread = { firstId, secondId -> navigateTo(EntityLink(secondId, firstId), rootRouter) }
                    ))
                    recycler.adapter = adapter

                    // The filter state is attached to the recycler and adapter before its
                    // load-state flow is collected.
                    sessionModel.filterState.attach(recycler, adapter)

                    sessionModel.filterState.loadStateFlow.collectIn(actionScope) { loadState ->

                        progress.isVisible = loadState == ListState.LOADING

                        // The refresh layout stays visible during REFRESH_LOADING so the list
                        // remains on screen under the spinner. For example, with REFRESH_LOADING,
                        // progress is hidden, refresh is visible and refreshing, and the empty
                        // view is hidden.
                        refresh.isVisible = loadState == ListState.LIST || loadState == ListState.REFRESH_LOADING

                        emptyView.isVisible = loadState == ListState.EMPTY || loadState == ListState.EMPTY_SEARCH
                        refresh.isRefreshing = loadState == ListState.REFRESH_LOADING

                        // EMPTY gets the inbox's own icon and message with no action button.
                        // EMPTY_SEARCH uses the shared empty state.
                        when (loadState) {
                            ListState.EMPTY -> {
                                emptyView.setIconRes(R.drawable.ic_no_mails)
                                emptyView.setMessageRes(R.string.inbox_empty)
                                    .clearAction()
                            }
                            ListState.EMPTY_SEARCH -> emptyView.setEmptyState()
                            else -> { /* Ignore */ }
                        }
                    }

                    refresh.setOnRefreshListener {
                        // A pull-to-refresh asks the filter state to reload with the false flag.
                        sessionModel.filterState.setLoading(false)
                    }
                } else {
                    // This is the no-accounts path. Members get a message with no action. Admins
                    // also get an action button, but only when a settings link is available.
                    mainScope.launch(Dispatchers.Main) {
                        progress.hide()

                        // Show "No accounts yet" error with appropriate text for each user case
                        emptyView.setTitleRes(R.string.no_accounts_title)
                        if (!inboxModel.isAdmin()) {
                            emptyView.setMessageRes(R.string.no_accounts_member_message).clearAction()
                        } else {
                            emptyView.setMessageRes(R.string.no_accounts_admin_message)

                            // await suspends until the link resolves, so refresh is hidden and the
                            // empty view is shown only after this step finishes.
                            val settingsLink = inboxModel.emailAddonSettingsUrl.await()
                            if (settingsLink != null) {
                                emptyView.setActionTextRes(R.string.no_accounts_action) {
                                    inboxModel.openLink(view.context, settingsLink.toUri())
                                }
                            }
                        }

                        refresh.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * The items are only hidden here, not removed from the menu.
     */
    override fun onDeselected(toolbar: Toolbar) {
        toolbar.menu.findItem(R.id.action_inbox_filter)?.isVisible = false
        toolbar.menu.findItem(R.id.action_account_error)?.isVisible = false
    }

    /**
     * The model's result is passed to onAction, so a deeplink result navigates and a toast result
     * is shown.
     */
    private fun addThreadComment(messageId: Long, accountId: Long, clientId: Long) {
        mainScope.launch {
            val result = inboxModel.openThread(messageId, accountId, clientId)
            onAction(result)
        }
    }

    private fun Context.showAccountErrorDialog() {
        actionScope.launch {
            val user = sessionModel.profile
            // Only inactive accounts are listed. Admins see every inactive account, and other
            // users see only their own. For example, an admin with inactive logins a and b gets
            // the message text "a, b".
            val accounts = sessionModel.accountsLiveData.awaitNonNull().filter { !it.isActive && (user.isAdmin || it.userId == user.id) }
            val accountList = accounts.joinToString(", ") { it.login }

            MaterialAlertDialogBuilder(this@showAccountErrorDialog)
                .setTitle(R.string.account_error_title)
                .setMessage(getString(R.string.account_error_message, accountList))
                .setPositiveButton(R.string.account_error_fix) { di, _ ->
                    val uri = "${getString(R.string.base_url)}/mail".toUri()
                    // The fix button opens the base URL followed by /mail in a custom tab.
                    uri.openInCustomTab(this@showAccountErrorDialog)
                    di.dismiss()
                }
                .setNegativeButton(R.string.close) { di, _ ->
                    di.dismiss()
                }
                .show()
        }
    }

    private fun Context.showActions(item: EmailItem) {
        val email = item.task.email
        val client = email.client

        val dialog = ActionSheetDialog(this, true) { }
        dialog.setTitleText(R.string.email_actions_title)

        dialog.addActionRes(R.drawable.ic_email, R.string.action_write_email) {
            navigateTo(EmailParcel(email.from))
        }

        // The comment action is offered only for emails with a positive message id.
        if (email.messageId > 0L) {
            dialog.addActionRes(R.drawable.ic_comment, R.string.action_add_comment) {
                // The state value is destructured as threadId and chatId. chatId is passed as the
                // accountId argument and threadId as the clientId argument.
                val (threadId, chatId) = item.task.stateFlow.value
                addThreadComment(email.messageId, chatId, threadId)
            }
        }

        // If the email has no linked client, the sheet offers to create a contact. Otherwise it
        // offers to open the client or the client's calls.
        if (client == null) {
            dialog.addActionRes(R.drawable.ic_add_contact, R.string.action_create_contact) {
                navigateTo(
                    ContactMessage(email = email.from, source = EntityKind.MAIL, archived = true),
                    rootRouter
                )
                // The contact form opens first. Then the contact list is loaded in the background,
                // and a notice is shown if the sender's address already belongs to a contact.
                actionScope.launch {
                    // Load current contacts to check if email is in a contact
                    val contacts = UserSelectionRequest.loadClients().first()

                    if (email.from in contacts.emails) {
                        MaterialAlertDialogBuilder(this@showActions)
                            .setTitle(R.string.contact_exists_title)
                            .setMessage(R.string.contact_exists_message)
                            .setPositiveButton(R.string.ok) { di, _ -> di.dismiss() }
                            .show()
                    }
                }
            }
        } else {
            dialog.addActionRes(R.drawable.ic_client, R.string.action_open_client) {
                navigateTo(RectBounds(client.id), rootRouter)
            }
            dialog.addActionRes(R.drawable.ic_calls, R.string.action_client_calls) {
                navigateTo(ClientCallTarget(client.id), rootRouter)
            }
        }

        // The request action appears only when the email carries a positive inbox request id.
        if (email.inboxRequestId > 0L) {
            dialog.addActionRes(R.drawable.ic_request, R.string.action_open_request) {
                navigateTo(InboxCallTarget(email.inboxRequestId), rootRouter)
            }
        }

        // The sheet is shown only when at least one action was added.
        if (dialog.hasActions()) {
            dialog.show()
        }
    }
}
