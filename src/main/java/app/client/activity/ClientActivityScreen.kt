/*
 * Shows one client conversation on top of MessengerScreenBase and hands its data, sending and
 * message handling to a single ClientActivityViewModel that Koin builds from the screen's Long
 * argument. The bind methods connect the input view, toolbar and clickable title to the view
 * model's flows. The action sheets built here send request changes (status, assignee, read flag,
 * snooze) through updateRequest or snooze, and both launch in screenScope. Each sheet suspends
 * until the request, contacts or channels it needs are available before it is built. Choosing
 * snooze in the request sheet opens the snooze sheet only after the first sheet is dismissed.
 */
package app.client.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.client.ClientScreen
import app.client.R
import app.ui.awaitFirst
import app.navigation.RequestResult
import messenger.MessengerScreenBase
import app.message.actions.MessageActions
import sender.SenderComponent
import messenger.MessagesDataSource
import app.chat3.MessageFlags.hasFlag
import app.messenger.input.RichContentListener
import app.messenger.input.addHeaderView
import app.messenger.input.bindActionButton
import app.messenger.input.bindEditPreview
import app.carousel.bindSendButton
import app.messenger.input.bindText
import app.messenger.input.onEditEvent
import app.task.MessageTask
import com.bluelinelabs.conductor.Router
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.bindVisibility
import app.ui.binding.launchWithContext as launchOn
import dialog.ActionSheetDialog
import app.ui4.addIconMenuItem as addIconItem
import app.ui.extensions.awaitData
import co.quateto.core.ui.view.ClickableToolbarView
import co.quateto.core.ui.view.bindClickable
import co.quateto.core.ui.view.bindSubtitle
import co.quateto.core.ui.view.bindTitle
import co.quateto.core.ui.view.setOnContentClickListener as onClick
import app.message.actions.MessageService
import co.quateto.messenger.view.MessageInputView
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.inbox.RequestEntityType
import com.belbero.model.inbox.RequestStatus
import com.belbero.model.message.MessageKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import android.content.DialogInterface
import android.widget.ImageView
import app.callrecord.ClientCallTarget
import app.dialogs.LoadingDialog
import app.navigation.navigateTo
import app.results.loadClients
import app.selection.UserSelectionRequest
import co.quateto.inbox.model.InputChannel
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.message.Message
import app.navigation.Deeplink
import app.ui3.ToastMessage
import com.belbero.networking.LoadResult
import select.clients.SelectClientsFragment

/**
 * The Long is stored in the arguments bundle under ARG_PARAMETERS so the bundle constructor can
 * rebuild the screen, and the same value is passed to Koin when the view model is created.
 */
class ClientActivityScreen(
    private val parameters: Long
) : MessengerScreenBase(bundleOf(ARG_PARAMETERS to parameters)) {

    companion object {
        private const val ARG_PARAMETERS = "ARG_PARAMETERS"
    }

    /**
     * Used when the screen is recreated from its saved arguments; Bundle.getLong returns 0 for a
     * missing key, so such a bundle builds a view model with 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong(ARG_PARAMETERS))

    /**
     * Koin resolves this on first access with parameters as the injection parameter; the sender,
     * presenter and message service below are this same instance, so they share one state.
     */
    internal val viewModel: ClientActivityViewModel by inject { parametersOf(parameters) }

    override fun getMessagesFlow(): Deferred<MessagesDataSource> = viewModel.messengerConfig

    /**
     * The same object as viewModel, typed as SenderComponent; bindInputView reads its isSending
     * flow to drive the send button.
     */
    private val messageComposer: SenderComponent = viewModel

    override fun getPresenter(): SenderComponent = viewModel

    override fun getMessageService(): MessageService = viewModel

    override fun getCurrentUserId(): Long = viewModel.currentUserId

    fun conversationId(): Long = viewModel.conversationId

    /**
     * The event is tracked before the base class attaches, on every attach, including when the
     * view comes back.
     */
    override fun onAttach(view: View) {
        AnalyticsTracker.track(AnalyticsEvent.INBOX_OPENED)
        super.onAttach(view)
    }

    /**
     * Adds the actions for a message; returns false when the message has a send problem
     * (flag 2) or awaits confirmation (flag 32).
     */
    override fun addMessageActions(actions: MessageActions, task: MessageTask, flags: Int): Boolean {
        // With neither flag 2 nor flag 32 set, the method always returns true from one of the two
        // kind branches; otherwise it falls through to the lower block and returns false.
        if (!hasFlag(flags, 2) && !hasFlag(flags, 32)) {
            // Approve and decline are added only when flag 65536 is set and the message kind
            // reports itself as external; decline here calls declineMessages, which takes no task.
            if (hasFlag(flags, 65536) && task.message.kind.isExternalMessage()) {
                actions.onApprove { viewModel.approveMessage(task) }
                actions.onDecline { viewModel.declineMessages() }
            }
            val kind = task.message.kind
            // Calls and emails get only reply, through replyByMessage, and info; every other kind
            // gets edit when the editor allows it, plus reply, forward, copy and info.
            if (kind != MessageKind.CALL && kind != MessageKind.EMAIL) {
                if (viewModel.messageEditor.canEdit(task.message)) {
                    actions.onEdit { viewModel.messageEditor.startEditing(task.message) }
                }
                actions.onReply { message, text -> viewModel.reply(message, text) }
                actions.onForward { viewModel.forward(task.message) }
                actions.onCopy { viewModel.copy(task.message) }
                actions.onShowInfo { viewModel.showInfo(task) }
                return true
            }
            actions.onReply { message, text -> viewModel.replyByMessage(message, text) }
            actions.onShowInfo { viewModel.showInfo(task) }
            return true
        }
        // isBlank is true for empty and whitespace-only content, so copy appears only when there
        // is visible text.
        if (!task.message.content.isBlank()) {
            actions.onCopy { viewModel.copy(task.message) }
        }
        // Retry and approve/decline are added independently, so a message with both flags gets all
        // three actions.
        if (hasFlag(flags, 2)) {
            actions.onRetry { viewModel.retry(task) }
        }
        if (hasFlag(flags, 32)) {
            actions.onApprove { viewModel.approveMessage(task) }
            actions.onDecline { viewModel.declineMessage(task) }
        }
        return false
    }

    override fun bindInputView(binder: CoroutineViewBinder<MessageInputView>) {
        // isEditing and the edit preview come from editState, while the text loaded into the input
        // comes from editEvents.
        val isEditing = viewModel.messageEditor.editState.map { it.isActive }
        val editedText = viewModel.messageEditor.editEvents.map { it.text }
        val inputText = viewModel.inputText
        val requestClosed = viewModel.requestClosed.distinctUntilChanged()
        // The input is writable only while the request is open; binder.view.isEnabled is read
        // again at each new requestClosed value, not observed on its own.
        binder.bindText(inputText, requestClosed.map { closed -> !closed && binder.view.isEnabled }, isEditing)
        // An edit event copies its text into the shared inputText state and focuses the field, so
        // the edited message appears in the input ready to change.
        binder.onEditEvent(editedText) { text ->
            viewModel.inputText.value = text
            binder.view.input.requestFocus()
        }
        // The channel button shows only when channels exist and the request is open; its first
        // lambda clears input focus and the second opens the channel selector.
        binder.bindActionButton(
            R.drawable.ic_channels,
            combine(viewModel.hasChannels, viewModel.requestClosed) { hasChannels, closed -> hasChannels && !closed },
            { binder.view.input.clearFocus() },
            { showChannelSelector(binder.view.context) }
        )
        binder.bindVisibility(viewModel.isInputVisible)
        // The loading flow is constantly false, and the second flow is the inverse of isSending; a
        // tap calls sendMessage.
        val sendLoading = flowOf(false)
        val isSending = messageComposer.isSending
        binder.bindSendButton(sendLoading, isSending.map { sending -> !sending }) { viewModel.sendMessage() }
        val context = binder.view.context
        // The banner is bound in the input binder's scope, so its bindings live as long as the
        // input's, and it receives the input's expanded state.
        binder.addHeaderView(createRequestBanner(context, binder.scope, binder.view.expandedState))
        val editState = viewModel.messageEditor.editState
        binder.bindEditPreview(editState.map { it.message })
        // Content received by the input with a MIME type in RichContentListener.MIME_TYPES is
        // passed as URIs to attachFiles.
        ViewCompat.setOnReceiveContentListener(
            binder.view.input,
            RichContentListener.MIME_TYPES,
            RichContentListener { uris -> viewModel.attachFiles(binder.view.context, uris) }
        )
    }

    override fun bindToolbar(binder: CoroutineViewBinder<MaterialToolbar>) {
        with(binder) {
            val menu = view.menu
            val context = view.context
            // Tapping the archive item sets the request to INACTIVE; the binding below controls
            // its visibility.
            menu.addIconItem(context, R.id.action_archive, R.drawable.ic_archive, false) {
                updateRequest(status = RequestStatus.INACTIVE)
            }
            // Emissions without data are filtered out before the !! unwrap, so the combine waits
            // for a loaded request; the item shows only for a manageable request that is not
            // already INACTIVE.
            val shouldShowButton = combine(
                viewModel.request.filter { it.data != null }.map { it.data!! },
                viewModel.isManageable
            ) { request, manageable -> request.status != RequestStatus.INACTIVE && manageable }
            // findItem returns null if the item is missing, and the safe call then skips the
            // update.
            bind(shouldShowButton) { visible ->
                view.menu.findItem(R.id.action_archive)?.isVisible = visible
            }
        }
    }

    override fun bindClickableToolbar(binder: CoroutineViewBinder<ClickableToolbarView>) {
        binder.bindTitle(viewModel.title)
        binder.bindSubtitle(viewModel.subtitle)
        // The title area is clickable only while the request is manageable; a click opens the
        // request action sheet.
        binder.bindClickable(viewModel.isManageable)
        binder.onClick { showRequestActions(binder.view.context) }
    }

    /**
     * Builds the banner shown above the input while the request can be reopened.
     */
    private fun createRequestBanner(context: Context, scope: CoroutineScope, inputExpanded: Flow<Boolean>): View =
        CoroutineViewBinder(
            LayoutInflater.from(context).inflate(R.layout.view_request_closed_banner, null, false),
            scope
        ).apply {
            // The banner starts hidden, so it stays out of view until the combined flow first
            // emits.
            view.visibility = View.GONE
            // All four must hold: for example expanded=false, closed=true, sending=false,
            // manageable=true shows the banner, and flipping any one of them hides it.
            bindVisibility(
                combine(
                    inputExpanded,
                    viewModel.requestClosed,
                    viewModel.isSending,
                    viewModel.isManageable
                ) { expanded, closed, sending, manageable -> !expanded && closed && !sending && manageable }
            )
            // The listener is set from a coroutine on the main dispatcher; a click reopens the
            // request by setting it ACTIVE.
            launchOn(Dispatchers.Main) {
                view.setOnClickListener { updateRequest(status = RequestStatus.ACTIVE) }
            }
            // isActivated follows the closed state and updates only when that state changes.
            bind(viewModel.requestClosed.distinctUntilChanged()) { closed ->
                view.isActivated = closed
            }
        }.view

    /**
     * The method suspends until the request data and the first contacts emission arrive; contact
     * is null when the list is empty.
     */
    private suspend fun showRequestActions(context: Context) {
        val request = viewModel.request.awaitData()
        val contact = viewModel.contacts.awaitFirst().firstOrNull()
        val dialog = ActionSheetDialog(context, true) { }
        dialog.setHeader(R.string.request_actions_title)
        // Open client is left out when a ClientScreen is already on this router's back stack.
        if (request.entityType == RequestEntityType.CLIENT &&
            router.backstack.none { it.controller is ClientScreen }
        ) {
            dialog.addAction(R.drawable.ic_client, R.string.open_client) { viewModel.openClient(request) }
        }
        if (request.entityType == RequestEntityType.INBOX_CONTACT) {
            dialog.addAction(R.drawable.ic_person_add, R.string.create_client) { viewModel.createClient(context) }
            dialog.addAction(R.drawable.ic_contact, R.string.view_contact) { viewModel.showContact(contact) }
        }
        // Only read requests get mark unread; this sheet has no mark read action.
        if (request.read) {
            dialog.addAction(R.drawable.ic_mark_unread, R.string.mark_unread) { updateRequest(read = false) }
        }
        val active = RequestStatus.ACTIVE
        // An ACTIVE request with an assignee gets move to inbox and unassign, an ACTIVE unassigned
        // one gets assign to me, and any non-ACTIVE one gets both move to inbox and assign to me.
        if (request.status != active || request.responsibleUserId != null) {
            dialog.addAction(R.drawable.ic_inbox, R.string.move_to_inbox) {
                updateRequest(status = RequestStatus.ACTIVE)
            }
        }
        if (request.status != active || request.responsibleUserId == null) {
            dialog.addAction(R.drawable.ic_assign, R.string.assign_to_me) {
                // The current status is passed explicitly instead of the default null.
                updateRequest(responsibleUserId = viewModel.currentUserId, status = request.status)
            }
        }
        if (request.status == active && request.responsibleUserId != null) {
            dialog.addAction(R.drawable.ic_assign, R.string.unassign) {
                // -1 is sent as a null assignee, which clears it.
                updateRequest(responsibleUserId = -1L)
            }
        }
        if (request.status != RequestStatus.INACTIVE) {
            dialog.addAction(R.drawable.ic_archive, R.string.archive) {
                updateRequest(status = RequestStatus.INACTIVE)
            }
        }
        if (request.status != RequestStatus.SNOOZED) {
            dialog.addAction(R.drawable.ic_snooze, R.string.snooze) {
                // The snooze action only registers a dismiss listener, so the snooze options open
                // once this sheet is dismissed.
                dialog.setOnDismissListener { showSnoozeOptions(context) }
            }
        }
        if (dialog.hasActions()) {
            dialog.show()
        }
    }

    private suspend fun showChannelSelector(context: Context) {
        val dialog = ActionSheetDialog(context, true) { }
        // The selector is shown even when it has no entries
        val forceShow = true
        // The method suspends on the request and the channel list; with an empty list only the
        // empty header is set, and forceShow opens the sheet anyway.
        val request = viewModel.request.awaitData()
        val channels = viewModel.channels.awaitFirst()
        if (channels.isEmpty()) {
            dialog.setHeader(R.string.channel_selector_empty)
        } else {
            dialog.setHeader(R.string.channel_selector_title)
            // A non-empty list gets one more entry, built from the request, appended last.
            for (channel in channels + InputChannel.fromRequest(request)) {
                // Entries without a kind use the generic icon and the note title; the others get a
                // title formatted from the kind's name and channel.username.
                val icon = channel.kind?.iconRes ?: R.drawable.ic_channel
                val title = channel.kind?.titleRes?.let {
                    context.getString(R.string.channel_selector_item, context.getString(it), channel.username)
                } ?: context.getString(R.string.channel_selector_note)
                dialog.addItem(icon, title) { viewModel.selectChannel(channel) }.setIconTint(null)
            }
        }
        if (dialog.hasActions() || forceShow) {
            dialog.show()
        }
    }

    private fun showSnoozeOptions(context: Context) {
        val dialog = ActionSheetDialog(context, true) { }
        dialog.setHeader(R.string.snooze_title)
        // Each time is computed from DateTime.now() when the choice is tapped: a tap at 14:00
        // gives 17:00 for later today, while tomorrow and next week add one day and one week, and
        // indefinitely passes null.
        dialog.addAction(R.drawable.ic_snooze_later, R.string.snooze_later_today) {
            snooze(DateTime.now().plusHours(3))
        }
        dialog.addAction(R.drawable.ic_snooze_tomorrow, R.string.snooze_tomorrow) {
            snooze(DateTime.now().plusDays(1))
        }
        dialog.addAction(R.drawable.ic_snooze_next_week, R.string.snooze_next_week) {
            snooze(DateTime.now().plusWeeks(1))
        }
        dialog.addAction(R.drawable.ic_snooze, R.string.snooze_indefinitely) {
            snooze(null)
        }
        if (dialog.hasActions()) {
            dialog.show()
        }
    }

    /**
     * Runs in screenScope, so the call ends with the screen's scope; callers here do not wait on
     * the returned Job.
     */
    private fun snooze(time: DateTime?): Job = screenScope.launch {
        viewModel.snooze(time)
    }

    private fun updateRequest(
        responsibleUserId: Long? = null,
        status: RequestStatus? = null,
        read: Boolean? = null,
        onUpdated: (() -> Unit)? = null
    ) {
        // Null arguments go to the view model as they are; onUpdated runs only after updateRequest
        // returns, so it is skipped if that call throws.
        screenScope.launch {
            viewModel.updateRequest(responsibleUserId, status, read)
            onUpdated?.invoke()
        }
    }

    /**
     * Passes the view model's action stream to the base class's handleActions.
     */
    override fun observeActions(context: Context) = handleActions(viewModel.actions)

    /**
     * Exposes screenScope to the inner handler classes.
     */
    internal val scope: CoroutineScope get() = screenScope

    private suspend fun openChannelPicker(context: Context) = showChannelSelector(context)

    /** The result of attaching the request's contact to a client: a toast or the client's card. */
    private fun observeClientAttachment(result: RequestResult) = onAction(result)

    /**
     * Navigates the given router to the deeplink; ConfirmInboxRequestHandler calls it with the
     * root router.
     */
    private fun handleEvent(deeplink: Deeplink, router: Router) = navigateTo(deeplink, router)

    /** The menu shown once the actions sheet is gone: the snooze times. */
    private fun showFilterMenu(context: Context) = showSnoozeOptions(context)

    /**
     * A request result goes straight to the base onAction.
     */
    internal fun handleAction(result: RequestResult) = onAction(result)

    /** A request edit that failed shows the server's message. */
    internal fun handleAction(result: LoadResult<*>) {
        if (result is LoadResult.Failure) onAction(ToastMessage(text = result.message))
    }

    /**
     * A suspend function object that opens the channel selector with the context of the binder's
     * view.
     */
    private inner class ChannelSelectorClickAction(private val binder: CoroutineViewBinder<View>) : suspend () -> Unit {
        override suspend fun invoke() {
            openChannelPicker(binder.view.context)
        }
    }

    // Shows the icon of the selected channel's contact kind, or the default icon
    private inner class ContactIconBinder(private val binder: CoroutineViewBinder<View>) : suspend (InputChannel) -> Unit {
        override suspend fun invoke(request: InputChannel) {
            // findViewById returns null when the view has no contactIcon, and the icon is then
            // left unchanged.
            val icon = binder.view.findViewById<ImageView>(R.id.contactIcon)
            icon?.setImageResource(request.kind?.iconRes ?: R.drawable.default_icon)
        }
    }

    /**
     * The coroutine loads the first client and attaches the request to it behind a loading dialog,
     * while the client picker is pushed on the root router right after the launch, without waiting
     * for the coroutine.
     */
    private inner class ShowActionsDialogHandler(private val context: Context) : (DialogInterface) -> Unit {
        override fun invoke(button: DialogInterface) {
            scope.launch(Dispatchers.Main) {
                val client = UserSelectionRequest.loadClients().first()
                LoadingDialog.withLoading(context) {
                    observeClientAttachment(viewModel.attachToClient(client))
                }
            }
            rootRouter.navigateTo(SelectClientsFragment(false, emptyList()))
        }
    }

    /**
     * Ignores its argument and fits where a (Boolean) -> Unit is required but nothing should
     * happen.
     */
    object NoOpBooleanHandler : (Boolean) -> Unit {
        override fun invoke(handler: Boolean) = Unit
    }

    private inner class MessageFlagAction(private val task: MessageTask) : suspend (Message) -> Unit {
        /**
         * The Message argument is not read; the retry uses the stored task's uuid.
         */
        override suspend fun invoke(request: Message) {
            viewModel.retryMessage(task.uuid)
        }
    }

    private inner class MessageCancelAction(private val task: MessageTask) : suspend (Message) -> Unit {
        /**
         * The Message argument is not read; the stored task's uuid selects the message to cancel.
         */
        override suspend fun invoke(request: Message) {
            viewModel.cancelMessage(task.uuid)
        }
    }

    private inner class MessageDetailsAction(private val task: MessageTask) : suspend (Message) -> Unit {
        override suspend fun invoke(request: Message) {
            // Deletes the task's message through the view model and passes the result to
            // handleAction, whose overload is chosen by the result's static type.
            handleAction(
                viewModel.deleteMessage(task.message)
            )
        }
    }

    private inner class MessageSnoozeAction(private val task: MessageTask) : suspend (Message) -> Unit {
        override suspend fun invoke(request: Message) {
            // The Message argument is not read; the whole stored task goes to applyMessageTask.
            viewModel.applyMessageTask(task)
        }
    }

    private inner class MessageForwardAction(private val task: MessageTask) : suspend (Message) -> Unit {
        override suspend fun invoke(request: Message) {
            // The Message argument is not read; the stored task goes to repeatExternalMessage.
            viewModel.repeatExternalMessage(task)
        }
    }

    private inner class MessageRemoveAction : suspend (Message) -> Unit {
        override suspend fun invoke(request: Message) {
            // Works from the id of the Message argument, since this class holds no task.
            viewModel.removeExternalMessage(request.id)
        }
    }

    private inner class MessageReplyAction : suspend (Message, String) -> Unit {
        override suspend fun invoke(sender: Message, input: String) {
            // The message and the entered text go to editMessage.
            viewModel.editMessage(sender, input)
        }
    }

    private inner class ConfirmInboxRequestHandler(private val request: InboxRequest) : (DialogInterface) -> Unit {
        override fun invoke(result: DialogInterface) {
            // Navigates the root router to a ClientCallTarget for the request's entityId whenever
            // the dialog callback fires.
            handleEvent(ClientCallTarget(request.entityId), rootRouter)
        }
    }

    private inner class DialogDismissHandler(
        private val sheet: ActionSheetDialog,
        private val context: Context,
    ) : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            // The stored sheet is dismissed before the snooze options open.
            sheet.dismiss()
            showFilterMenu(context)
        }
    }

    /** [updateRequest] under the name the request sheet's click handlers use; [mail] is the read flag. */
    internal fun updateState(
        assignedUserId: Long? = null,
        status: RequestStatus? = null,
        mail: Boolean? = null,
        job: (() -> Unit)? = null
    ) = updateRequest(assignedUserId, status, mail, job)

    /** The toolbar's archive item: [updateRequest] with the status only. */
    internal fun updateRequestStatus(requestStatus: RequestStatus) = updateRequest(status = requestStatus)

    /** [snooze] under the name the snooze choices use. */
    internal fun scheduleReminder(time: DateTime?) = snooze(time)

    /** [showRequestActions] under the name the toolbar title's handler uses. */
    internal suspend fun showRequestMenu(context: Context) = showRequestActions(context)

    /** The activity showing the screen, for the snooze date picker. */
    internal val ownerActivity get() = activity

    /** The request id the screen was opened with, which its view model is made with. */
    internal fun getParameters(): Long = parameters
}
