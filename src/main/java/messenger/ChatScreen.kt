/*
 * Runs a chat screen that resolves a ChatViewModel (held as `presenter`) from a Koin scope keyed
 * by the chat id and binds the input, toolbar, banners, suggestion list and message list to that
 * model's flows. Results of user actions come back as RequestResult values and go through
 * onAction: the attachment picker request is handled here, and everything else goes to
 * MessengerScreenBase. The coroutines that collect these flows run in actionScope, under the alias
 * chatScope. The standalone classes below are small helpers. They bind a note or restriction
 * banner, derive write and send flags from chat data, fill the suggestion list, and resolve the
 * view model with a Koin root-scope fallback.
 */
package messenger

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import co.quateto.core.misc.ChatActionsHost
import co.quateto.core.model.SubTypeChat
import co.quateto.core.ui.view.ClickableToolbarView
import co.quateto.core.ui.view.bindClickable
import co.quateto.core.ui.view.bindSubtitle
import co.quateto.core.ui.view.bindTitle
import co.quateto.core.ui.view.setOnContentClickListener
import co.quateto.core.ui.view.setOnContentLongClickListener
import co.quateto.messenger.view.MessageInputView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.model.message.MessageKind
import com.belbero.ui.views.EmptyView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.chat3.ChatRowItem
import app.chat3.MessageFlags
import app.config.AppFeatures
import app.coroutines.collectTagged
import app.coroutines.launchTagged
import app.ui.awaitFirst
import app.carousel.bindCustomButton as addActionButton
import app.input.addToggleButton
import app.carousel.bindAttachButton as bindAttachments
import app.input.bindInputText
import app.input.bindToolsPanel
import app.carousel.setMetaListener as onSuggestionSelected
import app.items3.DecoratedItem
import app.items3.ScrollPositionListener
import adapter.ItemAdapter
import app.chat.MediaContentReceiver
import app.message.actions.MessageActions
import app.message.actions.MessageService
import sender.SenderComponent
import app.navigation.NavScreen.ScreenBinder
import app.screens.ChatInfoScreen
import app.screens.ClientsScreen
import app.screens.CreateTaskScreen
import app.screens.CustomerItemsScreen
import app.screens.DealScreen
import app.screens.DiscussionScreen
import app.note.screen.NoteEditFragment as NoteScreen
import app.tasks2.ChatTasksFragment as TasksScreen
import chat.component.ChatRestriction
import chat.component.ChatSubtitle
import app.task.MessageTask
import app.ui4.addIconMenuItem
import app.ui.binding.CoroutineViewBinder
import app.ui.binding.visibility as bindVisible
import app.ui.binding.launchWithContext
import app.ui4.openInCustomTab as openInBrowser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope
import activity.findActivity
import co.quateto.core.misc.ChatActions
import co.quateto.core.model.Chat
import co.quateto.core.model.DealState
import co.quateto.core.model.crm.Stage
import app.screens.ProfileScreen
import upload.UploadDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.navigation.NavScreen as BaseScreen
import com.bluelinelabs.conductor.Router
import app.navigation.TaggedCoroutineHost
import org.koin.core.qualifier.Qualifier
import org.koin.core.parameter.ParametersHolder
import app.mention.MentionItem
import app.mention.StageHashtagItem
import app.parcel.LongFlagParcel
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import com.belbero.model.note.Note
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import messenger.chatScope as chatDiScope
import app.navigation.Deeplink
import app.navigation.RequestResult
import com.bluelinelabs.conductor.Controller
import app.navigation.navigate as routerNavigate
import kotlinx.coroutines.flow.collect

/**
 * Only chatId and threadId go into the saved bundle. chatText, attachments and targetMessageId
 * reach the view model only through this constructor, so a screen rebuilt from its bundle starts
 * without them.
 */
class ChatScreen(
    private val chatId: Long,
    private val threadId: Long,
    private val chatText: String? = null,
    private val attachments: List<Uri>? = null,
    targetMessageId: Long
) : MessengerScreenBase(
    bundleOf("chatId" to chatId, "threadId" to threadId)
), ChatActionsHost {

    /**
     * Restores the screen from its saved bundle. The draft text and attachments fall back to null,
     * and targetMessageId is set to -1L.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong("chatId"),
        bundle.getLong("threadId"),
        targetMessageId = -1L
    )

    /** Coroutines of the shown chat: analytics, action collection, menu taps. */
    private val chatScope get() = actionScope

    /** Files attached to the message being written. */
    private val messageController get() = presenter

    /** Opens [screen] on [router]. */
    fun navigate(screen: Controller, router: Router = this.router) = router.routerNavigate(screen)

    /** Opens [deeplink] through the navigator registered for it. */
    fun navigate(deeplink: Deeplink, router: Router = this.router) = navigateTo(deeplink, router)

    /**
     * Alias of the screen's own router. ChatActionsConfigurer uses it to open a profile.
     */
    private val navigator: Router get() = router

    /**
     * Forwards to the deeplink overload of navigate, so the deeplink's registered navigator
     * decides which screen opens.
     */
    private fun openScreen(screen: Deeplink, router: Router) = navigate(screen, router)

    /** Shows the result of a chat action. */
    private fun RequestResult.action() = onAction(this)

    /** Shows every result of [this] as it comes. */
    private suspend fun kotlinx.coroutines.flow.Flow<RequestResult>.collectEvents() = collect { onAction(it) }

    /**
     * Emits whether the input is empty. Every action button in bindInputView combines this flow
     * with others, so the buttons are offered only while nothing is typed.
     */
    private fun MessageInputView.isEmptyFlow() = observeEmptyState()

    /**
     * Intercepts picker requests before the base class sees them. Any other RequestResult,
     * including those produced by the chat actions and message actions here, falls through to
     * MessengerScreenBase.onAction.
     */
    override fun onAction(action: RequestResult) {
        // The file picker needs the activity; the chosen files are attached to the message.
        if (action is AttachmentPickerRequest) {
            // If the screen has no view or no input view at that moment, the request is dropped
            // without opening a picker. A fresh binder is built on each request.
            val binder = CoroutineViewBinder(view?.findViewById<MessageInputView>(R.id.inputView) ?: return, chatScope)
            chatScope.launch { ChatInputContextLoader(binder).load() }
        } else {
            super.onAction(action)
        }
    }

    /**
     * Static accessors that let the helper classes outside ChatScreen reach the private presenter
     * and chatId.
     */
    companion object {
        fun getPresenterFromScreen(screen: ChatScreen): ChatViewModel = screen.presenter

        fun getChatId(screen: ChatScreen): Long = screen.chatId
    }

    /**
     * The Koin scope is tied to this chat's id and is created while the screen is constructed. The
     * presenter below is resolved from it.
     */
    private val scope: Scope = chatDiScope(chatId)

    /**
     * parametersOf is positional, so the order chatId, threadId, chatText, attachments,
     * targetMessageId must match what the ChatViewModel definition in this scope reads.
     */
    private val presenter: ChatViewModel by lazy {
        scope.get<ChatViewModel>(null) {
            parametersOf(chatId, threadId, chatText, attachments, targetMessageId)
        }
    }

    /**
     * Reading presenter here runs the lazy initializer above during construction, so the view
     * model is resolved as soon as the screen exists. The deferred is created already completed
     * with chatData.
     */
    private val presenterDeferred: Deferred<MessagesDataSource> = CompletableDeferred(presenter.chatData)
    override fun getMessagesFlow(): Deferred<MessagesDataSource> = presenterDeferred
    override fun getMessageService(): MessageService = presenter
    override fun getPresenter(): SenderComponent = presenter

    override fun getCurrentUserId(): Long = presenter.getUserId()

    /**
     * Waits for the first chat emission and opens DealScreen for DEAL chats or DiscussionScreen
     * for DISCUSSION chats. For any other subtype it does nothing. The details menu item, the
     * toolbar long click and the chat-settings action all call this method.
     */
    private suspend fun openChatDetailsScreen() {
        when (presenter.chatFlow.awaitFirst().chatSubtype) {
            SubTypeChat.DEAL -> navigate(DealScreen(chatId), router)
            SubTypeChat.DISCUSSION -> {
                navigate(DiscussionScreen(chatId), router)
            }

            else -> Unit
        }
    }

    /**
     * Uses the first chat emission, the current user id and the funnel for the chat's deal stage.
     * It opens the chat actions on viewScope, and ChatActionsConfigurer attaches a handler for
     * each action.
     */
    private suspend fun showChatActions(context: Context) {
        val chat = presenter.chatFlow.awaitFirst()

        chatActions(
            context,
            viewScope,
            chat,
            presenter.getUserId(),
            presenter.getFunnel(chat.dealStageId),
        ) {
            ChatActionsConfigurer(chat)(this)
        }
    }

    /**
     * Sends WIDGET_CLICKED with the button type and the lower-cased subtype name. For example, the
     * note button in a DEAL chat sends type=note, kind=deal. The returned Job is not awaited, so
     * navigation starts before the event is sent.
     */
    private fun widgetButtonAnalytics(type: String): Job = chatScope.launch {
        val chat = presenter.chatFlow.awaitFirst()
        AnalyticsTracker.track(
            AnalyticsEvent.WIDGET_CLICKED,
            mapOf("type" to type, "kind" to chat.chatSubtype.name.lowercase())
        )
    }

    /**
     * On each scroll report, the item at the first visible position is looked up, but only while
     * the list is visible. If the adapter is not an ItemAdapter, or the item is not a ChatRowItem,
     * nothing is marked.
     */
    override fun configureListAdapter(listener: ScrollPositionListener) {
        listener.addListener { recycler, firstVisibleItem, _, _, _ ->
            if (recycler.visibility == View.VISIBLE) {
                val item = (recycler.adapter as? ItemAdapter<*>)
                    ?.getItem(firstVisibleItem)

                // The first visible message counts as seen
                if (item is ChatRowItem) {
                    presenter.readTracker.markSeen(item.task.message.id)
                }
            }
        }
    }

    /**
     * Every value from stateFlow is routed through onAction. The collection is tagged "actions" in
     * chatScope.
     */
    override fun observeActions(context: Context) {
        presenter.stateFlow.collectTagged("actions", chatScope) { action ->
            onAction(action)
        }
    }

    /**
     * Fills the long-press menu of a message. Messages from another chat get no actions and false.
     * When neither flag 2 nor flag 32 is set, calls and emails get only react and delete, and
     * other kinds get the full set; both cases return true. With either flag set, only forward,
     * cancel (flag 2) or resend and retry (flag 32) are added, and the method returns false even
     * though actions were added.
     */
    override fun addMessageActions(
        actions: MessageActions,
        task: MessageTask,
        flags: Int
    ): Boolean {
        if (task.message.chatId != chatId) {
            return false
        }

        if (!MessageFlags.hasFlag(flags, 2) && !MessageFlags.hasFlag(flags, 32)) {
            val kind = task.message.kind
            if (kind != MessageKind.CALL && kind != MessageKind.EMAIL) {
                // Reply is offered when the user may write or the chat still has unread messages.
                // For example, without write permission and with an unread count of 3, the reply
                // action is still shown.
                if (presenter.chatOptions.value.permissions.write || presenter.unread.count > 0L) {
                    actions.onReply {
                        presenter.reply(task)
                        view?.findViewById<MessageInputView>(R.id.inputView)?.focusInputAtEnd()
                    }
                }

                actions.onEdit {
                    presenter.edit(task)
                    view?.findViewById<MessageInputView>(R.id.inputView)?.focusInputAtEnd()
                }

                actions.onReact { message, emojiCode ->
                    presenter.addReaction(message, emojiCode)
                }

                // Delete, mark read and pin are offered only in the main chat, where threadId is
                // -1L, never inside a thread.
                if (threadId == -1L) {
                    actions.onDelete {
                        onAction(presenter.deleteMessage(task.message))
                    }

                    actions.onMarkRead {
                        onAction(presenter.markMessageRead(task.message))
                    }

                    actions.onPin {
                        onAction(presenter.pinMessage(task.message))
                    }
                }

                // Creating a task needs all three conditions: the chat is not locked, the
                // experimental GIF feature is off, and the screen is not showing a thread.
                if (!presenter.chatOptions.value.isLocked && !AppFeatures.isExperimentalGifsEnabled() && threadId == -1L) {
                    actions.onCreateTask {
                        navigate(CreateTaskScreen(chatId, text = task.message.content))
                    }
                }

                actions.onForward {
                    onAction(presenter.forwardMessage(task.message))
                }
                return true
            }

            actions.onReact { message, emojiCode ->
                presenter.addReaction(message, emojiCode)
            }

            actions.onDelete {
                onAction(presenter.deleteMessage(task.message))
            }

            return true
        }

        if (!task.message.content.isBlank()) {
            actions.onForward {
                onAction(presenter.forwardMessage(task.message))
            }
        }

        if (MessageFlags.hasFlag(flags, 2)) {
            actions.onCancel {
                presenter.cancelMessage(task.uuid)
            }
        }

        if (MessageFlags.hasFlag(flags, 32)) {
            actions.onResend {
                presenter.resendMessage(task.uuid)
            }

            actions.onRetry {
                presenter.retryMessage(task.uuid)
            }
        }

        return false
    }

    /**
     * Holds back the base-class load until restrictions emits its first value. The isActive check
     * completes the deferred only once, so later restriction emissions do not reload the items.
     * Until that first emission, the call stays suspended.
     */
    override suspend fun loadSourceItems(
        item: MessagesDataSource,
        recyclerView: RecyclerView,
        adapter: ItemAdapter<DecoratedItem<*>>,
        listener: ScrollPositionListener,
    ): Boolean {
        val deferred = CompletableDeferred<Boolean>()

        presenter.restrictions.collectTagged("restrictions", chatScope) {
            if (deferred.isActive) {
                deferred.complete(super.loadSourceItems(item, recyclerView, adapter, listener))
            }
        }

        return deferred.await()
    }

    override fun bindInputView(binder: CoroutineViewBinder<MessageInputView>) {
        // The send button sends what the input holds (FabClickListener: composer.send()).
        binder.view.sendButton.setOnClickListener(FabClickListener(this))
        binder.bindInputText(
            presenter.text,
            flowOf(binder.view.context.getString(R.string.message_hint)),
            flowOf(true)
        )
        // The whole input is hidden in threads. distinctUntilChanged keeps repeated chat emissions
        // with the same subtype from re-emitting.
        binder.bindVisible(
            presenter.chatFlow.map { it.chatSubtype != SubTypeChat.THREAD }.distinctUntilChanged()
        )
        // The input is enabled or disabled from the restrictions' inputState.
        binder.observeLiveData(presenter.restrictions.inputState) { enabled ->
            binder.view.isEnabled = enabled
        }
        binder.onSuggestionSelected { suggestion ->
            presenter.applySuggestion(suggestion)
        }
        // Focus is cleared before the picker opens. The request returned by openAttachmentPicker
        // goes through onAction, which builds ChatInputContextLoader for an
        // AttachmentPickerRequest.
        binder.bindAttachments(flowOf(true)) {
            binder.view.clearFocus()
            onAction(presenter.openAttachmentPicker())
        }
        // The tools panel follows toolsExpanded and whether any file is attached. Closing the
        // panel calls onToolsClosed.
        binder.bindToolsPanel(
            presenter.toolsExpanded,
            messageController.attachments.map { it.isNotEmpty() }
        ) {
            presenter.onToolsClosed()
        }

        // The note button's flag is true only while the input is empty and nothing is attached.
        // For example, empty text with one attached file gives false.
        binder.addActionButton(
            R.drawable.ic_note,
            combine(binder.view.isEmptyFlow(), presenter.chatFlow, presenter.attachments) { inputEmpty, _, attached ->
                inputEmpty && attached.isEmpty()
            }
        ) {
            widgetButtonAnalytics("note")
            navigate(NoteScreen(chatId, presenter.canManageWidgets()))
        }

        // Same condition as the note button; the chat value is ignored here too.
        binder.addActionButton(
            R.drawable.ic_tasks,
            combine(binder.view.isEmptyFlow(), presenter.chatFlow, presenter.attachments) { inputEmpty, _, attached ->
                inputEmpty && attached.isEmpty()
            }
        ) {
            widgetButtonAnalytics("tasks")
            navigate(TasksScreen(chatId, presenter.canManageWidgets()))
        }

        // Like the note button, but this one also requires a DEAL chat.
        binder.addActionButton(
            R.drawable.ic_clients,
            combine(binder.view.isEmptyFlow(), presenter.chatFlow, presenter.attachments) { inputEmpty, chat, attached ->
                inputEmpty && attached.isEmpty() && chat.chatSubtype == SubTypeChat.DEAL
            }
        ) {
            widgetButtonAnalytics("clients")
            navigate(ClientsScreen(chatId))
        }

        // Same DEAL-only condition as the clients button.
        binder.addActionButton(
            R.drawable.ic_customer_items,
            combine(binder.view.isEmptyFlow(), presenter.chatFlow, presenter.attachments) { inputEmpty, chat, attached ->
                inputEmpty && attached.isEmpty() && chat.chatSubtype == SubTypeChat.DEAL
            }
        ) {
            widgetButtonAnalytics("customerItems")
            navigate(CustomerItemsScreen(chatId))
        }

        // Offered when the input is empty and tools are available. The middle lambda reports the
        // current toggle state to the button.
        binder.addToggleButton(
            R.drawable.ic_tools,
            combine(binder.view.isEmptyFlow(), presenter.chatFlow, presenter.toolsAvailable) { inputEmpty, _, available ->
                inputEmpty && available
            },
            { presenter.toolsExpanded.value }
        ) {
            // update flips the flag atomically. The tools panel bound above reacts to the new
            // value.
            presenter.toolsExpanded.update { !it }
        }

        // Shown in any chat except threads, when the input is empty and nothing is attached.
        binder.addActionButton(
            R.drawable.ic_video_call,
            combine(binder.view.isEmptyFlow(), presenter.chatFlow, presenter.attachments) { inputEmpty, chat, attached ->
                inputEmpty && attached.isEmpty() && chat.chatSubtype != SubTypeChat.THREAD
            }
        ) {
            widgetButtonAnalytics("videoCalls")
            // The analytics event has already been launched, so a null link still records the
            // click but opens nothing.
            val link = presenter.createVideoCallLink() ?: return@addActionButton
            link.toUri().openInBrowser(binder.view.context)
        }

        // Media pasted or dropped into the input is attached to the message
        ViewCompat.setOnReceiveContentListener(
            binder.view.input,
            MediaContentReceiver.mimeTypes,
            MediaContentReceiver { presenter.attachUris(it) }
        )
    }

    override fun bindResources(resources: BaseScreen.BinderScope, rootView: View) {
        // Requests window insets again once the container is bound, so the chat container receives
        // them.
        resources.bind<View>(R.id.chat_container) {
            ViewCompat.requestApplyInsets(rootView)
        }

        // The scroll-down button is shown while at least one message is unseen, and a tap scrolls
        // to the latest message.
        resources.bind<FloatingActionButton>(R.id.scroll_down_button) {
            observeLiveData(presenter.readTracker.unseenCount) { count ->
                view.isVisible = count > 0
            }
            view.setOnClickListener {
                presenter.scrollToLatest()
            }
        }

        // The composer preview panel loads its text once and then follows composerPreview. A null
        // preview hides the panel.
        resources.bind<View>(R.id.composer_panel) {
            val previewText = view.findViewById<TextView>(R.id.composer_text)
            val clearButton = view.findViewById<Button>(R.id.composer_clear)
            launchWithContext(chatScope.coroutineContext) {
                presenter.loadComposerPreview()
            }
            clearButton.setOnClickListener {
                presenter.clearComposer()
            }
            observeLiveData(presenter.composerPreview) { preview ->
                previewText.text = preview
                view.isVisible = preview != null
            }
        }

        // The banner follows the restrictions' noteState. A null note hides the banner and its
        // icon, and any other value becomes the banner text.
        resources.bind<View>(R.id.banner) {
            val icon = view.findViewById<View>(R.id.banner_icon)
            val actionView = view.findViewById<TextView>(R.id.banner_action)
            val textView = view.findViewById<TextView>(R.id.banner_text)
            actionView.setOnClickListener {
                presenter.onBannerAction()
            }
            observeLiveData(presenter.restrictions.noteState) { note ->
                view.isVisible = note != null
                icon.isVisible = note != null
                textView.text = note
            }
        }

        // The mention and hashtag suggestions for what is being typed, above the input.
        resources.bind<RecyclerView>(R.id.suggestions) { MessageListBinder(rootView, this@ChatScreen)(this) }

        // The empty view is shown or hidden from the restrictions' emptyState.
        resources.bind<EmptyView>(R.id.empty_view) {
            observeLiveData(presenter.restrictions.emptyState) { visible ->
                view.isVisible = visible
            }
        }

        // Records one "opened" event per bind, based on the first chat emission.
        chatScope.launch {
            val chat = presenter.chatFlow.awaitFirst()

            // When the chat id equals presenter.lastChatId, only SUPPORT_CHAT_OPENED is tracked.
            // Otherwise DEAL, THREAD and DISCUSSION chats each send their own event, and other
            // subtypes send nothing.
            if (chat.id != presenter.lastChatId) {
                when (chat.chatSubtype) {
                    SubTypeChat.DEAL -> AnalyticsTracker.track(AnalyticsEvent.DEAL_OPENED)
                    SubTypeChat.THREAD -> AnalyticsTracker.track(AnalyticsEvent.THREAD_OPENED)
                    SubTypeChat.DISCUSSION -> AnalyticsTracker.track(AnalyticsEvent.CHAT_OPENED)
                    else -> Unit
                }
                return@launch
            }
            AnalyticsTracker.track(AnalyticsEvent.SUPPORT_CHAT_OPENED)
        }
    }

    /**
     * Adds three toolbar items and drives their visibility from the chat and unread flows. The
     * whole menu group 0 is disabled while the current restriction is blocking.
     */
    override fun bindToolbar(binder: CoroutineViewBinder<MaterialToolbar>) {
        val parentChatItem = binder.view.menu.addIconMenuItem(
            binder.view.context,
            R.id.action_parent_chat,
            R.drawable.ic_parent_chat,
            false
        ) {
            // The parent-chat tap runs under the tag "openParentChat", and its result is routed
            // through onAction.
            chatScope.launchTagged("openParentChat", cancelIfActive = false) {
                onAction(presenter.openParentChat())
            }
        }

        val detailsItem = binder.view.menu.addIconMenuItem(
            binder.view.context,
            R.id.action_chat_details,
            R.drawable.ic_chat_details,
            false
        ) {
            chatScope.launch { openChatDetailsScreen() }
        }

        val infoItem = binder.view.menu.addIconMenuItem(
            binder.view.context,
            R.id.action_chat_info,
            R.drawable.ic_chat_info,
            false
        ) {
            navigate(ChatInfoScreen(chatId), router)
        }

        // The parent-chat item appears only while the unread count is above zero.
        binder.observeLiveData(presenter.unread.countFlow) { count ->
            parentChatItem.isVisible = count > 0L
        }

        // The details item is shown for DEAL and DISCUSSION chats only, the two subtypes
        // openChatDetailsScreen can open. The info item is hidden in threads.
        binder.observeLiveData(presenter.chatFlow) { chat ->
            detailsItem.isVisible =
                chat.chatSubtype == SubTypeChat.DEAL || chat.chatSubtype == SubTypeChat.DISCUSSION
            infoItem.isVisible = chat.chatSubtype != SubTypeChat.THREAD
        }

        binder.observeLiveData(presenter.restrictions) { restriction ->
            binder.view.menu.setGroupEnabled(0,  !restriction.isBlocking())
        }
    }

    /**
     * Binds the title and subtitle, and makes the toolbar clickable only under the combined
     * condition below.
     */
    override fun bindClickableToolbar(binder: CoroutineViewBinder<ClickableToolbarView>) {
        binder.bindTitle(presenter.title)
        binder.bindSubtitle(presenter.chatDetails.asFlow())
        // Threads, restricted chats and the support chat have no details to open
        binder.bindClickable(
            combine(presenter.chatFlow, presenter.restrictions) { chat, restriction ->
                chat.chatSubtype != SubTypeChat.THREAD &&
                     !restriction.isBlocking() &&
                    chat.id != presenter.lastChatId
            }
        )
        // A short tap opens the chat actions, and a long tap opens the details screen for deals
        // and discussions.
        binder.setOnContentClickListener {
            showChatActions(binder.view.context)
        }
        binder.setOnContentLongClickListener {
            openChatDetailsScreen()
        }
    }

    /**
     * A message counts as the user's only if the base class says so and the user currently holds
     * write permission.
     */
    override fun isUserMessage(item: ChatRowItem): Boolean =
        super.isUserMessage(item) && presenter.chatOptions.value.permissions.write


    /**
     * While progress is true, the input is dimmed to 30% opacity and disabled; false restores full
     * opacity and enables it.
     */
    private inner class MessageInputToggler(private val binder: CoroutineViewBinder<MessageInputView>) {
        suspend operator fun invoke(progress: Boolean) {
            binder.view.apply {
                alpha = if (progress) 0.3F else 1F
                isEnabled = !progress
            }
        }
    }

    /**
     * Opens the upload dialog on the hosting activity and passes the chosen files to attachUris.
     */
    private inner class ChatInputContextLoader(private val binder: CoroutineViewBinder<MessageInputView>) {
        suspend fun load() {
            val context = binder.view.context
            // Without an activity there is no dialog, and nothing is attached.
            val activity = context.findActivity() ?: return
            UploadDialog
                .selectFiles(activity)
                .let(presenter::attachUris)
        }
    }

    /**
     * Connects each chat action to a presenter call and shows the returned RequestResult through
     * onAction. Mute and pin toggles work on the chat captured when the actions were opened.
     */
    private inner class ChatActionsConfigurer(private val chat: Chat) : (ChatActions) -> Unit {
        override operator fun invoke(actionsControl: ChatActions) {
            actionsControl.apply {
                openProfile { userId ->
                    openScreen(ProfileScreen(userId), navigator)
                }
                hideChat {
                    presenter.hideChat().action()
                }
                openChatSettings {
                    openChatDetailsScreen()
                }
                // Adding members yields a stream of results, and each one is shown as it arrives.
                addMembers {
                    presenter.memberEvents().collectEvents()
                }
                // Only the chosen stage is passed on; the first callback argument is ignored.
                switchStage { _, stage ->
                    presenter.changeStage(stage).action()
                }

                switchDealState { state: DealState ->
                    presenter.changeDealState(state).action()
                }
                switchMute {
                    presenter.toggleMute(chat).action()
                }
                switchPin {
                    presenter.togglePin(chat).action()
                }
                archive {
                    presenter.archiveChat().action()
                }
                delete {
                    presenter.deleteChat().action()
                }
                leaveChat {
                    presenter.leaveChat().action()
                }
            }
        }
    }
}

/**
 * Shows a note's content with every newline removed, so "a\nb" becomes "ab". The container is
 * hidden when the note is null.
 */
class NoteTextBinder(
	private val textView: TextView,
	private val container: CoroutineViewBinder<View>,
) {
	suspend fun bind(note: Note?) {
		textView.text = note?.content?.replace("\n", "")
		container.view.visibility = if (note != null) View.VISIBLE else View.GONE
	}
}
/**
 * Renders a ChatRestriction into its banner views. A null restriction hides the container and sets
 * its color to 0, and clears the icon and both texts.
 */
class RestrictionBannerBinder(
	private val container: CoroutineViewBinder<View>,
	private val background: View,
	private val restrictionAction: TextView,
	private val descriptionView: TextView
) {
	suspend fun bind(restriction: ChatRestriction?) {
		val context = container.view.context
		container.view.apply {
			visibility = if (restriction != null) View.VISIBLE else View.GONE
			setBackgroundColor(restriction?.getColor(context) ?: 0)
		}

		background.background = restriction?.getIcon(context)
		// The action label is visible only for a blocking restriction. It shows the restriction's
		// description, while descriptionView shows its title.
		restrictionAction.visibility = if (restriction?.isBlocking() == true) View.VISIBLE else View.GONE
		restrictionAction.text = restriction?.getDescription(context)
		descriptionView.text = restriction?.getTitle(context)
	}
}
/**
 * Maps each chat emission to a write flag. Threads always yield true; other chats yield
 * permissions.write, and false when permissions or write is null. Each collect starts its own
 * collection of the source.
 */
class WritePermissionFlow(
	private val source: Flow<Chat>
) : Flow<Boolean> {
	override suspend fun collect(writePermissionMapper: FlowCollector<Boolean>) {
		source.collect(object : FlowCollector<Chat> {
			override suspend fun emit(chat: Chat) {
				if (chat.chatSubtype == SubTypeChat.THREAD) {
					writePermissionMapper.emit(true)
				} else {
					val side = chat.permissions?.write
					writePermissionMapper.emit(side ?: false)
				}
			}
		})
	}
}

/**
 * True only when the user may write, the chat is not a channel, it is not a thread, and the list
 * is empty. For example, write=true, channel=false, subtype DEAL and no items gives true; one item
 * gives false.
 */
class SendEnabledSuspend() {
	suspend fun isSendEnabled(
		writePermission: Boolean,
		chat: Chat,
		list: List<DecoratedItem<*>>
	): Boolean {
		return writePermission && !chat.channel && chat.chatSubtype != SubTypeChat.THREAD && list.isEmpty()
	}
}
/**
 * Same formula as SendEnabledSuspend.isSendEnabled, with the same inputs and the same result.
 */
class SendButtonStateSuspend {
	suspend fun isSendButtonEnabled(writePermission: Boolean, chat: Chat, list: List<DecoratedItem<*>>): Boolean {
		return writePermission && !chat.channel && chat.chatSubtype != SubTypeChat.THREAD && list.isEmpty()
	}
}
/**
 * Emits true for each non-empty list and false for each empty one. It emits once per upstream
 * list, repeats included.
 */
class NonEmptyListFlow(
	private val otherFlow: Flow<List<DecoratedItem<*>>>
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		otherFlow.collect(object : FlowCollector<List<DecoratedItem<*>>> {
			override suspend fun emit(list: List<DecoratedItem<*>>) {
				collector.emit(!list.isEmpty())
			}
		})
	}
}
/** Binding for the suggestion list shown above the message input */
class MessageListBinder internal constructor(private val view: View, private val screen: ChatScreen) {
	/**
	 * Sets up the given [RecyclerView] binder; a clicked suggestion is
	 * inserted into the message input.
	 */
	operator fun invoke(binder: CoroutineViewBinder<RecyclerView>) {
		// The message input is looked up from the root view passed to the constructor, so the
		// suggestion list and the input must share that root.
		val input = view.findViewById<MessageInputView>(R.id.inputView).messageInput
		val recyclerView = binder.view
		val linearLayoutManager = LinearLayoutManager(recyclerView.getContext())
		// Item animations are turned off, and the list is laid out vertically with the
		// DecoratedItem decoration.
		recyclerView.setItemAnimator(null)
		recyclerView.setLayoutManager(linearLayoutManager)
		recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
		// The divider color is set on the DecoratedItem type itself, not on this list alone.
		DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.getContext(), R.color.divider))
		val itemAdapter = FastItemAdapter<DecoratedItem<*>>()
		// A mention click inserts the nickname into the input, and a hashtag click inserts the
		// stage's tag name. Each then calls insertText(null) on the view model. The listener
		// returns true for every item, so no click reaches a further handler.
		itemAdapter.onClickListener = object : Function4<View?, IAdapter<DecoratedItem<*>>, DecoratedItem<*>, Int, Boolean> {
			override operator fun invoke(
				view: View?,
				adapter: IAdapter<DecoratedItem<*>>,
				item: DecoratedItem<*>,
				i: Int
			): Boolean {
				if (item is MentionItem) {
					val editable = input.text
					val nickname = item.nickname
					// A blank nickname inserts nothing, but insertText(null) below still runs.
					if (editable != null && !nickname.isBlank()) {
						item.mention.insertMention(editable, nickname)
					}
					ChatScreen.getPresenterFromScreen(screen).insertText(null)
				}
				if (item is StageHashtagItem) {
					val editable = input.text
					if (editable != null) {
						item.hashtag.insertHashtag(editable, item.stage.tagName)
					}
					ChatScreen.getPresenterFromScreen(screen).insertText(null)
				}
				return true
			}
		}
		recyclerView.setAdapter(itemAdapter)
		val messageListUpdater = MessageListUpdater(itemAdapter)
		// Each emission of messages() replaces the adapter's whole content.
		binder.collectFlow(ChatScreen.getPresenterFromScreen(screen).messages()) { messages: List<DecoratedItem<*>> ->
			messageListUpdater.update(messages)
		}
	}
	/**
	 * Replaces all items of the adapter with the given list through FastItemAdapter.set.
	 */
	class MessageListUpdater internal constructor(private val itemAdapter: FastItemAdapter<DecoratedItem<*>>) {
		suspend fun update(messages: List<DecoratedItem<*>>) {
			itemAdapter.set(messages)
		}
	}
}
/**
 * Updates the visibility of the given [FloatingActionButton]
 * when the [Flow] of [Boolean]s changes.
 */
class FabVisibilityUpdater(
	private val fab: CoroutineViewBinder<FloatingActionButton>
) {
	/**
	 * Shows or hides the button with the FloatingActionButton's own show and hide calls rather
	 * than by setting its visibility directly.
	 */
	suspend fun updateVisibility(shouldShow: Boolean) {
		if (shouldShow) {
			fab.view.show()
		} else {
			fab.view.hide()
		}
	}
}
/**
 * Handles clicks on the FAB.
 */
class FabClickListener(private val screen: ChatScreen) : View.OnClickListener {
	/**
	 * Ignores the clicked view and sends the view model's composer.
	 */
	override fun onClick(view: View) {
		ChatScreen.getPresenterFromScreen(screen).composer.send()
	}
}
/**
 * Reads the chat id and whether the chat has no restrictions, then passes both as a LongFlagParcel
 * to the screen's navigate.
 */
class ChatTimestampSaver(private val screen: ChatScreen) {
	suspend fun save() {
		val chatId = ChatScreen.getChatId(screen)
		val hasNoRestrictions =
			ChatScreen.getPresenterFromScreen(screen).hasNoRestrictions()
		screen.navigate(LongFlagParcel(chatId, hasNoRestrictions))
	}
}
/**
 * Resolves ChatViewModel lazily for a screen. It tries the given scope first and otherwise uses
 * the root Koin container. The resolved model must be a TaggedCoroutineHost, since it is
 * registered with ControllerAttachCallback.
 */
class ChatViewModelResolver(
	private val scope: Scope?,
	private val qualifier: Qualifier,
	private val parameters: Function0<ParametersHolder>,
	private val screen: BaseScreen
) : Function0<ChatViewModel> {
	override fun invoke(): ChatViewModel {
		// Falls back to the root scope when there is no scope or it yields nothing
		val viewModel = (if (scope != null) {
			scope.get<ChatViewModel>(ChatViewModel::class, qualifier, parameters)
		} else {
			null
		}) ?: screen.getKoin().get<ChatViewModel>(ChatViewModel::class, qualifier, parameters)
		// Each call to invoke registers another lifecycle listener on the screen, even when the
		// same model is returned.
		screen.addLifecycleListener(ControllerAttachCallback(viewModel))
		return viewModel
	}
	/**
	 * Cancels all of the host's coroutines every time the controller's view is attached, so
	 * collections started during an earlier attach do not continue into the new one.
	 */
	class ControllerAttachCallback(
		private val host: TaggedCoroutineHost
	) : Controller.LifecycleListener() {
		override fun postAttach(controller: Controller, view: View) {
			host.cancelAll()
		}
	}
}
