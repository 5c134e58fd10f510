/*
 * Builds the calls screen: a list, its empty and progress views, pull-to-refresh and a
 * scroll-to-top button, all driven by the flows of `callsViewModel.dateRangeHolder`. Every bound
 * view first awaits `needsConfiguration`. When it is true, only the empty view gets content, a
 * "not configured" message. When it is false, the list, progress, refresh and empty views follow
 * `loadStateFlow`. Tapping a call opens an action sheet whose entries depend on the call's phone,
 * permissions, spam flag, client and inbox; the chosen action either navigates or launches work in
 * `actionScope`. The toolbar callbacks add a filter item whose visibility and icon follow
 * view-model state, and both view models come lazily from Koin scopes keyed by their class names.
 */
package calls.filter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.networking.LoadResult
import com.belbero.ui.views.EmptyView
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.analytics.EntityKind
import app.callrecord.ClientCallTarget
import app.callrecord.InboxCallTarget
import app.ids.IconIds
import app.ids.LayoutIds
import app.ids.StringIds
import app.di7.ViewIds
import app.items3.DecoratedItem
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.navigate
import app.parcel.ContactMessage
import app.parcel.EntityLink
import app.parcel.ListState
import app.parcel.PhoneParcel
import app.parcel.RectBounds
import app.recording.RecordingTarget
import app.res.ColorIds
import app.ui.binding.bindOnRefresh
import app.results.loadClients
import com.bluelinelabs.conductor.Controller
import app.selection.UserSelectionRequest
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.visibleIf
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import app.ui3.ToolbarPageCallback
import app.ui4.addMenuItem
import app.ui4.setEmptyState
import app.ui4.showSnackbar
import adapter.ItemAdapter
import call.item.CallItem
import dialog.ActionSheetDialog
import leads.LeadsViewModel
import org.koin.core.qualifier.named
import scroll.hint.StickyHintListener

class CallsScreen : NavScreen(), ToolbarPageCallback {

    /**
     * Resolved from a Koin scope named after the view-model class. The destroy listener that
     * closes the scope is registered only when this lazy block finds no scope under that key. If a
     * scope already exists, no listener is added here, and closing it is left to the listener
     * registered when it was created.
     */
    private val callsViewModel: CallsViewModel by lazy {
        val key = CallsViewModel::class.java.getName()
        val scopeKey = named(key)
        if (getKoin().getScopeOrNull(key) == null) {
            addLifecycleListener(
                object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        getKoin().getScopeOrNull(key)?.close()
                    }
                }
            )
        }
        val scope = getKoin().getOrCreateScope(key, scopeKey)
        scope.get<CallsViewModel>(CallsViewModel::class, null, null)
    }

    /**
     * Uses the same scope-per-class pattern keyed by `LeadsViewModel`. This screen uses it to open
     * threads, read the settings URL and open links.
     */
    private val callsRepository: LeadsViewModel by lazy {
        val key = LeadsViewModel::class.java.getName()
        val scopeKey = named(key)
        if (getKoin().getScopeOrNull(key) == null) {
            addLifecycleListener(
                object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        getKoin().getScopeOrNull(key)?.close()
                    }
                }
            )
        }
        val scope = getKoin().getOrCreateScope(key, scopeKey)
        scope.get<LeadsViewModel>(LeadsViewModel::class, null, null)
    }

    /**
     * Runs on `mainScope` and hands the request from `openThread` to `onAction`. A
     * `DeeplinkAction` result navigates, a `ToastMessage` result shows, and any other result is
     * dropped.
     */
    private fun addThreadComment(messageId: Long, chatId: Long, threadId: Long) {
        mainScope.launch {
            val request = callsRepository.openThread(messageId, chatId, threadId)
            onAction(request)
        }
    }

    /**
     * The empty view is visible only for `EMPTY` and `EMPTY_SEARCH`; every other state hides it.
     * `EMPTY` gets the calls-specific icon and text with no action, while `EMPTY_SEARCH` gets the
     * generic state from `setEmptyState`.
     */
    private fun bindConfigured(emptyView: CoroutineViewBinder<EmptyView>) {
        emptyView.collectFlow(callsViewModel.dateRangeHolder.loadStateFlow) {
            emptyView.view.visibility = if (it == ListState.EMPTY || it == ListState.EMPTY_SEARCH)
                View.VISIBLE
            else
                View.GONE
            if (it == ListState.EMPTY) {
                emptyView.view.setIconRes(IconIds.ic_calls_empty)
                    .setTitleRes(StringIds.calls_empty_title)
                    .setMessageRes(StringIds.calls_empty_message)
                    .clearAction()
            }
            if (it == ListState.EMPTY_SEARCH) {
                emptyView.view.setEmptyState()
            }
        }
    }

    /**
     * The message is shown at once; the configure button is added later, only when the profile is
     * an admin and the settings URL is non-null. In every other case the view keeps the message
     * with no action. The function suspends on both awaits, so the button can appear after the
     * text.
     */
    private suspend fun bindNotConfigured(emptyView: CoroutineViewBinder<EmptyView>) {
        emptyView.view.setIconRes(IconIds.ic_calls_empty)
            .setTitleRes(StringIds.calls_not_configured_title)
            .setMessageRes(StringIds.calls_not_configured_message)
        emptyView.view.visibility = View.VISIBLE
        if (callsViewModel.profile.await().isAdmin) {
            val url = callsRepository.emailAddonSettingsUrl.await()
            if (url != null) {
                emptyView.view.setActionTextRes(StringIds.calls_configure) {
                    callsRepository.openLink(
                        emptyView.view.context,
                        Uri.parse(url)
                    )
                }
            }
        }
    }

    /**
     * Suspends until the recycler attaches its next child view. The listener removes itself after
     * resuming, so it fires once, and cancellation removes it as well, so no listener outlives the
     * wait.
     */
    private suspend fun awaitRecyclerLayout(recycler: CoroutineViewBinder<RecyclerView>) {
        suspendCancellableCoroutine<Unit> {
            val listener = object : RecyclerView.OnChildAttachStateChangeListener {

                override fun onChildViewAttachedToWindow(child: View) {
                    it.resume(Unit)
                    recycler.view.removeOnChildAttachStateChangeListener(this)
                }

                override fun onChildViewDetachedFromWindow(child: View) {
                }
            }
            recycler.view.addOnChildAttachStateChangeListener(listener)
            it.invokeOnCancellation {
                recycler.view.removeOnChildAttachStateChangeListener(listener)
            }
        }
    }

    /**
     * Navigates to the contact screen immediately, before checking anything. The duplicate check
     * runs afterwards and looks only at the first loaded client: if that client's phones contain
     * this number, a dialog is shown over whatever screen is current.
     */
    private fun createClient(context: Context, phone: String) {
        navigateTo(ContactMessage(EntityKind.CALL, phone), rootRouter)
        actionScope.launch {
            val clients = UserSelectionRequest.loadClients()
            val client = clients.first()
            if (client.phones.contains(phone)) {
                MaterialAlertDialogBuilder(context)
                    .setTitle(StringIds.client_exists_title)
                    .setMessage(StringIds.client_exists_message)
                    .setPositiveButton(
                        StringIds.ok
                    ) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        }
    }

    /**
     * The order of the `addAction` calls below is the order of entries in the sheet. Every entry
     * is conditional, so the sheet may end up empty, which is why it is shown only when
     * `hasActions` is true.
     */
    private fun showCallMenu(context: Context, item: CallItem) {
        val call = item.task.call
        val builder = ActionSheetDialog(context, true, NoOpBooleanHandler)
        builder.setTitleText(StringIds.call_actions)
        val phone = call.phoneNumber;
        if (phone != null) {
            builder.addAction(IconIds.ic_call, StringIds.call) {
                navigateTo(PhoneParcel(phone))
            }
            builder.addAction(IconIds.ic_copy, StringIds.copy_number) {
                val clipboardManager =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", phone))
                Toast.makeText(
                    context,
                    StringIds.number_copied,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        val duration = call.duration
        // A recording needs both the listen permission and a positive duration, so a null or zero
        // duration hides "listen".
        if (call.permissions.listen && duration != null && duration > 0) {
            builder.addAction(IconIds.ic_play, StringIds.listen_recording) {
                navigateTo(RecordingTarget(call.id))
            }
        }
        // `threadId` and `chatId` are read from `stateFlow` when the entry is tapped, not when the
        // sheet is built, so the values current at tap time are used.
        if (call.messageId > 0) {
            builder.addAction(IconIds.ic_comment, StringIds.comment) {
                val (threadId, chatId) = item.task.stateFlow.value
                addThreadComment(call.messageId, chatId, threadId)
            }
        }
        if (phone != null) {
            // `spam` is compared against `false` and `true` explicitly, so a null value adds
            // neither spam entry.
            if (call.spam == false) {
                builder.addAction(IconIds.ic_spam, StringIds.mark_spam) {
                    switchSpam(phone, true)
                }
            }
            if (call.spam == true) {
                builder.addAction(IconIds.ic_spam, StringIds.unmark_spam) {
                    switchSpam(phone, false)
                }
            }
        }
        // Without a client, "create client" is offered only if there is a phone number to create
        // it from. With a client, both client entries are offered regardless of the phone.
        val client = call.client;
        if (client == null) {
            if (phone != null) {
                builder.addAction(IconIds.ic_person_add, StringIds.create_client) {
                    createClient(context, phone)
                }
            }
        } else {
            builder.addAction(IconIds.ic_person, StringIds.open_client) {
                navigateTo(RectBounds(client.id), rootRouter)
            }
            builder.addAction(IconIds.ic_history, StringIds.client_calls) {
                navigateTo(ClientCallTarget(client.id), rootRouter)
            }
        }
        val inboxId = call.inboxId
        if (inboxId > 0) {
            builder.addAction(IconIds.ic_inbox, StringIds.open_inbox) {
                navigateTo(InboxCallTarget(inboxId), rootRouter)
            }
        }
        if (builder.hasActions()) {
            builder.show()
        }
    }

    /**
     * Launched in `actionScope`. On failure, only the first API error whose field is "system" and
     * whose code is not "unhandled" produces a snackbar, falling back to the unknown-error string
     * when that error has no message. Any other failure, and any success, shows nothing here.
     */
    private fun switchSpam(phone: String, spam: Boolean) {
        actionScope.launch {
            val result = callsViewModel.fetchCallHistory(phone, spam)
            if (result is LoadResult.Failure) {
                val apiError = result.apiErrors.firstOrNull { "system" == it.field && "unhandled" != it.code }
                apiError?.let {
                    val message = it.message ?: requireActivity().getString(StringIds.unknown_error)
                    view.showSnackbar(message)
                }
            }
        }
    }

    /**
     * Deeplinks go through `rootRouter`; toasts are shown on this screen's view.
     */
    override fun onAction(action: RequestResult) {
        if (action is DeeplinkAction) {
            navigateTo(action.deeplink, rootRouter)
        } else if (action is ToastMessage) {
            action.show(view)
        }
    }

    /**
     * Adds the filter item each time the page is selected. Both the filter and extra items stay
     * hidden while `needsConfiguration` is true, and the filter icon switches to its active form
     * whenever `filterActive` emits true.
     */
    override fun onSelected(toolbar: Toolbar) {
        val menu = toolbar.menu
        menu.addMenuItem(ViewIds.menu_filter, StringIds.filter, IconIds.ic_filter, showAs = 2) {
            rootRouter.navigate(CallsFilterScreen())
        }
        val toolbarBinder = CoroutineViewBinder(toolbar, actionScope)
        toolbarBinder.asyncProperty(callsViewModel.needsConfiguration) {
            toolbar.menu.findItem(ViewIds.menu_filter)?.isVisible = !it
            toolbar.menu.findItem(ViewIds.menu_extra)?.isVisible = !it
        }
        toolbarBinder.collectFlow(callsViewModel.dateRangeHolder.filterActive) {
            toolbar.menu.findItem(ViewIds.menu_filter)
                ?.setIcon(
                    if (it)
                        IconIds.ic_filter_active
                    else
                        IconIds.ic_filter
                )
        }
    }

    /**
     * Hides only the filter item; the extra item's visibility is left unchanged.
     */
    override fun onDeselected(toolbar: Toolbar) {
        toolbar.menu.findItem(ViewIds.menu_filter)?.isVisible = false
    }

    /**
     * Every binding awaits `needsConfiguration` before touching its view. When configuration is
     * needed, the progress, refresh and list views are never wired and keep their layout defaults.
     */
    override fun createBinder(): ScreenBinder =
        createLayoutBinder(LayoutIds.screen_calls) { rootView ->
            val binder = this
            binder.bindSuspending<EmptyView>(ViewIds.calls_empty) {
                if (callsViewModel.needsConfiguration.await())
                    bindNotConfigured(it)
                else
                    bindConfigured(it)
            }
            binder.bindSuspending<View>(ViewIds.calls_progress) {
                if (!callsViewModel.needsConfiguration.await())
                    // The progress indicator shows only in `LOADING`; refreshes use the swipe
                    // spinner instead.
                    it.visibleIf(callsViewModel.dateRangeHolder.loadStateFlow) { it ==ListState.LOADING }
            }
            // A pull calls `setLoading(false)`. The layout is visible for `LIST` and
            // `REFRESH_LOADING`, and its spinner runs only in `REFRESH_LOADING`.
            binder.bindSuspending<SwipeRefreshLayout>(ViewIds.calls_refresh) {
                if (!callsViewModel.needsConfiguration.await()) {
                    it.bindOnRefresh {
                        callsViewModel.dateRangeHolder.setLoading(false)
                    }
                    it.collectFlow(callsViewModel.dateRangeHolder.loadStateFlow) { state ->
                        it.view.visibility =
                            if (state == ListState.LIST || state == ListState.REFRESH_LOADING) View.VISIBLE else View.GONE
                        it.view.isRefreshing = state == ListState.REFRESH_LOADING
                    }
                }
            }
            // Unlike the other bindings, this one returns early when configuration is needed, so
            // the list gets no adapter or listeners at all.
            binder.bindSuspending<RecyclerView>(ViewIds.calls_list) {
                if (callsViewModel.needsConfiguration.await())
                    return@bindSuspending
                val fab = rootView.findViewById<FloatingActionButton>(ViewIds.calls_scroll_top)
                val indicator = rootView.findViewById<TextView>(ViewIds.calls_floating_date)
                val layoutManager = LinearLayoutManager(it.view.context)
                val recyclerView = it.view
                recyclerView.itemAnimator = null
                recyclerView.layoutManager = layoutManager
                recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(
                    ContextCompat.getColor(
                        recyclerView.context,
                        ColorIds.DIVIDER
                    )
                )
                val fastItemAdapter = ItemAdapter<DecoratedItem<*>>()
                // The second callback passes its ids to `EntityLink` in swapped order, `secondId`
                // first.
                fastItemAdapter.add(
                    CallItem.createClickBinder(
                        { item -> showCallMenu(binder.context, item) },
                        { firstId, secondId ->
                            navigateTo(EntityLink(secondId, firstId), rootRouter)
                        }
                    )
                )
                // For example, inserting one item at position 0 while idle with row 0 fully
                // visible scrolls back to 0. Inserting three items at 0, or any insert during a
                // scroll or fling, leaves the position alone.
                fastItemAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        // keep the list pinned to the top when a single item arrives there
                        if (!(positionStart == 0 && itemCount <= 1 && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE)) {
                            return
                        }
                        // Guards the cast below in case the layout manager was replaced.
                        if (recyclerView.layoutManager !is LinearLayoutManager) {
                            return
                        }
                        if ((recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0) {
                            recyclerView.scrollToPosition(0)
                        }
                    }
                })
                // `attach` runs before the adapter is set on the recycler.
                callsViewModel.dateRangeHolder.attach(recyclerView, fastItemAdapter)
                recyclerView.adapter = fastItemAdapter
                // The same date `TextView` is passed for both of the listener's first two
                // arguments.
                recyclerView.addOnScrollListener(
                    StickyHintListener(
                        indicator,
                        indicator,
                        layoutManager,
                        fastItemAdapter
                    )
                )
                // The FAB click handler and the `scrollToTop` collection start only after the
                // first child is attached. Until then, taps on the FAB do nothing here and the FAB
                // is neither shown nor hidden.
                awaitRecyclerLayout(it)
                // Setting `scrollToTop` to false makes the collector below hide the FAB before the
                // smooth scroll starts.
                fab.setOnClickListener {
                    callsViewModel.dateRangeHolder.scrollToTop.value = false
                    recyclerView.smoothScrollToPosition(0)
                }
                it.collectFlow(callsViewModel.dateRangeHolder.scrollToTop) {
                    // The FAB shows only when `scrollToTop` is true and the first visible position
                    // is above 0. For example, true at position 5 shows it, true at position 0
                    // hides it, and false always hides it.
                    if (!it || layoutManager.findFirstVisibleItemPosition() <= 0)
                        fab.hide()
                    else
                        fab.show()
                }
            }
        }

    /**
     * Passed to `ActionSheetDialog` as its Boolean callback; the value it receives is ignored.
     */
    private object NoOpBooleanHandler : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) {
        }
    }
}
