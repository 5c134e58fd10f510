/*
 * Builds the shared chat screen: it inflates one layout and wires its toolbar, progress bar, card,
 * input view, pending-attachment strip, reply/edit preview and message list to a subclass-supplied
 * presenter, message service and deferred data source. Several bindings await the same
 * `getMessagesFlow()` result and react to its action stream, so the progress bar, card and list
 * change together when the marker action arrives. Taps, long presses, swipes and reaction toggles
 * on list rows go into small handler classes that launch coroutines and call the presenter or
 * message service. Results come back as `ScreenAction`s and pass through `onAction`, which shows
 * toasts, navigates or closes the screen.
 */
package messenger

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui3.CloseAction
import app.ui3.DeeplinkAction as NavigationRequest
import app.ui3.ToastMessage
import com.mikepenz.fastadapter.IAdapter
import adapter.ItemAdapter
import com.mikepenz.fastadapter.adapters.FastItemAdapter
import app.chat3.ChatRowItem
import app.attachment.ui.AttachItem as FileAttachmentItem
import app.attachment.ui.ImageAttachItem as MessageImageAttachItem
import app.coroutines.cancelTagged
import app.coroutines.collectIn
import app.coroutines.collectTagged
import app.events.Event
import app.events.EventBus
import app.items3.DecoratedItem as ItemDelegate
import app.items3.ListItemDecoration
import app.items3.ScrollPositionListener
import app.items3.ListDataSource
import app.loading.loadActions
import app.media.AudioPlayerComponent
import app.message.actions.MessageActions
import app.message.actions.MessageDialogHost
import app.message.actions.MessageService
import app.message.attachments.DocumentItem
import app.messenger.MessageEventItem as MediaGroupItem
import app.messenger.MessageItem2 as MediaItem
import app.message.items.ReactionsItem
import app.chat.item.FileAttachmentItem as FileMessageItem
import app.chat.item.MessageImageAttachItem as MessageItem
import app.chat.item.MessageReplyItem
import app.chat.item.MessageTextItem
import app.messenger.ui.MessageMenuDialog
import app.carousel.ScrollToPositionRequest
import app.navigation.NavScreen as BaseScreen
import app.navigation.ScreenAction
import app.parcel.EntityLink
import app.parcel.TripleLongParcel
import sender.SenderComponent
import app.task.MessageTask
import app.task.ScrollToMessageEvent
import app.tasks.DownloadTask
import app.tasks.MessageActionsRequest
import co.quateto.gap.R as UiR
import app.ui.binding.CoroutineViewBinder
import app.ui.links.openUri
import app.ui.ContextUtils.getTintedDrawable
import app.ui.util.resolveColor
import upload.UploadAttachTask
import co.quateto.core.ui.view.ClickableToolbarView
import co.quateto.messenger.view.MessageInputView
import co.quateto.messenger.view.ScrollLinearLayoutManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import app.message.actions.showMessageDialog as runWithMessageHook
import messenger.InitialLoadDone as DefinitionsMarker
import messenger.SwipeActionCallback as ItemTouchCallback

/**
 * Subclasses supply the data source, presenter, message service, current user id and toolbar and
 * input bindings; the nested binding classes reach all of these through `owner`.
 */
abstract class MessengerScreenBase(bundle: Bundle) : BaseScreen(bundle), MessageDialogHost {

    /** The name this screen family uses for [actionScope]: coroutines of the shown view. */
    protected val viewScope get() = actionScope

    /** The name this screen family uses for [mainScope]: coroutines of the screen. */
    protected val screenScope get() = mainScope

    /**
     * Returns the value passed as `index` to `showMessageActions`. A row with non-zero `flags`
     * uses its own. A row with zero takes the flags of the first other row for the same task whose
     * flags are non-zero. For example, a zero-flag row whose sibling row for the same task has
     * flags 3 yields 3, and with no such sibling it yields 0.
     */
    private fun findGroupIndex(items: IAdapter<ItemDelegate<*>>, item: ChatRowItem): Int {
        // Scans every adapter item, so the cost grows with the list length; it runs only on the
        // zero-flag path.
        return if (item.flags == 0) {
            items.adapterItems.find {
                it is ChatRowItem && it.task.isSameTask(item.task) && it.flags != 0
            }?.let { (it as ChatRowItem).flags } ?: 0
        } else {
            item.flags
        }
    }

    /**
     * Decides which rows the swipe gesture accepts. A row qualifies only if its message is of kind
     * USER and has an id above zero, so a USER message with id 0 or a negative id cannot be
     * swiped.
     */
    internal open fun isUserMessage(item: ChatRowItem): Boolean {
        val kind = item.task.message.kind
        return kind == MessageKind.USER && item.task.message.id > 0
    }

    /**
     * Awaited separately by the progress, card and list bindings and by the reply-jump coroutine,
     * so each caller suspends until the subclass completes it.
     */
    protected abstract fun getMessagesFlow(): Deferred<MessagesDataSource>

    /**
     * Hook called with the list's scroll listener after the list adapter's hooks and listeners are
     * set and before the adapter is attached to the RecyclerView.
     */
    protected open fun configureListAdapter(listener: ScrollPositionListener) {
    }

    /**
     * The JVM name keeps this property's getter from clashing with the private `getTaskManager()`
     * function, which would otherwise compile to the same JVM signature.
     */
    @get:JvmName("injectedTaskManager")
    private val taskManager: AudioPlayerComponent by inject()

    /**
     * Builds the binder for `R.layout.screen_messenger`. The lambda runs with the binder scope as
     * receiver and binds each view by id.
     */
    override fun createBinder(): BaseScreen.ScreenBinder {
        // The input view is bound before the message list so its binder can be handed to
        // `MessengerListBinding`, which swipe-to-reply uses to focus the input. `bindResources`
        // and `observeActions` run only after every view has been bound.
        val layoutBinder: BaseScreen.BinderScope.(View) -> Unit = { view: View ->
            bindView<MaterialToolbar>(R.id.toolbar, ToolbarBinding(this@MessengerScreenBase)::bind)
            bindView<ClickableToolbarView>(
                R.id.clickToolbar,
                ClickableToolbarBinding(this@MessengerScreenBase)::bind
            )
            bindView<ProgressBar>(R.id.progress, ProgressBinding(this@MessengerScreenBase)::bind)
            bindView<MaterialCardView>(R.id.cardView, CardBinding(this@MessengerScreenBase)::bind)
            val inputBinder = bindView<MessageInputView>(R.id.inputView, InputBinding(this@MessengerScreenBase)::bind)
            bindView<RecyclerView>(R.id.recyclerView, RecyclerBinding(this@MessengerScreenBase)::bind)
            bindView<ViewGroup>(R.id.actionView, ReplyPreviewBinding(this@MessengerScreenBase)::bind)
            bindView<RecyclerView>(R.id.list, MessengerListBinding(this@MessengerScreenBase, this, inputBinder)::bind)
            bindResources(this, view)
            observeActions(view.context)
        }
        return bindLayout(R.layout.screen_messenger, layoutBinder)
    }

    /**
     * Sends the toolbar's navigation click to the router's back handling, then lets the subclass
     * finish binding the toolbar.
     */
    class ToolbarBinding(private val owner: MessengerScreenBase) {
        fun bind(binder: CoroutineViewBinder<MaterialToolbar>) {
            binder.view.setNavigationOnClickListener { view -> onNavigationClick(view) }
            owner.bindToolbar(binder)
        }

        private fun onNavigationClick(view: View) {
            owner.router.handleBack()
        }
    }

    protected abstract fun bindToolbar(binder: CoroutineViewBinder<MaterialToolbar>)

    class ClickableToolbarBinding(private val owner: MessengerScreenBase) {
        fun bind(binder: CoroutineViewBinder<ClickableToolbarView>) {
            owner.bindClickableToolbar(binder)
        }
    }

    protected abstract fun bindClickableToolbar(binder: CoroutineViewBinder<ClickableToolbarView>)

    /**
     * Keeps the progress bar in the layout's initial state until the data source reports the
     * marker action, then hides it.
     */
    class ProgressBinding(private val owner: MessengerScreenBase) {
        fun bind(binder: CoroutineViewBinder<ProgressBar>) {
            binder.scope.launch { ProgressBindingCoroutine(owner, binder).run() }
        }

        class ProgressBindingCoroutine(
            private val owner: MessengerScreenBase,
            private val binder: CoroutineViewBinder<ProgressBar>
        ) {
            /**
             * Suspends until the data source exists, then collects its actions in the screen's
             * view scope rather than in the binder's scope.
             */
            suspend fun run() {
                val source = owner.getMessagesFlow().await()
                source.actions.collectIn(
                    owner.viewScope,
                    ProgressVisibilityCollector(binder)::collect
                )
            }
        }

        class ProgressVisibilityCollector(private val binder: CoroutineViewBinder<ProgressBar>) {
            suspend fun collect(action: ScreenAction) {
                // Every other action is ignored, so the bar can only be hidden, never shown again.
                if (action is DefinitionsMarker) {
                    binder.view.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Shows the card at bind time and shows it again whenever the data source emits the marker
     * action.
     */
    class CardBinding(private val owner: MessengerScreenBase) {
        fun bind(binder: CoroutineViewBinder<MaterialCardView>) {
            binder.view.visibility = View.VISIBLE
            binder.scope.launch { CardVisibilityCoroutine(owner, binder).run() }
        }

        class CardVisibilityCoroutine(
            private val owner: MessengerScreenBase,
            private val binder: CoroutineViewBinder<MaterialCardView>
        ) {
            suspend fun run() {
                val source = owner.getMessagesFlow().await()
                source.actions.collectIn(
                    owner.viewScope,
                    CardVisibilityCollector(binder)::collect
                )
            }
        }

        class CardVisibilityCollector(private val binder: CoroutineViewBinder<MaterialCardView>) {
            suspend fun collect(action: ScreenAction) {
                if (action is DefinitionsMarker) {
                    binder.view.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Hook that runs after all views are bound and before `observeActions`; by default it does
     * nothing.
     */
    protected open fun bindResources(resources: BaseScreen.BinderScope, rootView: View) {
    }

    /** Starts showing the results the screen's presenter reports (toasts, navigation). */
    protected open fun observeActions(context: Context) {
    }

    /**
     * Called from `InputBinding` when the input view is bound, which happens before the message
     * list binds.
     */
    protected abstract fun bindInputView(binder: CoroutineViewBinder<MessageInputView>)

    class InputBinding(private val owner: MessengerScreenBase) {
        fun bind(binder: CoroutineViewBinder<MessageInputView>) {
            owner.bindInputView(binder)
        }
    }

    /**
     * Called each time a handler needs it; the bindings do not cache the result.
     */
    protected abstract fun getPresenter(): SenderComponent

    /**
     * Binds the strip of pending attachments. Both delete hooks remove the tapped attachment
     * through the presenter, and the strip is shown only while the presenter's list is non-empty.
     */
    class RecyclerBinding(private val owner: MessengerScreenBase) {
        fun bind(binder: CoroutineViewBinder<RecyclerView>) {
            val context = binder.view.context
            // A horizontal, non-reversed layout, unlike the message list's manager.
            val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            val view = binder.view
            view.itemAnimator = null
            view.layoutManager = layoutManager
            view.addItemDecoration(
                ListItemDecoration(
                    view.context,
                    resolveColor(UiR.attr.dividerColor, view.context)
                )
            )
            val adapter = FastItemAdapter<ItemDelegate<*>>()
            adapter.addEventHooks(
                listOf(
                    MessageImageAttachItem.createDeleteDelegate(
                        ListPrimaryActionHandler(
                            owner
                        )::handle
                    ),
                    FileAttachmentItem.createDeleteDelegate(
                        ListSecondaryActionHandler(
                            owner
                        )::handle
                    )
                )
            )
            view.adapter = adapter
            // Each emission replaces the adapter's whole contents, and an empty list hides the
            // strip.
            binder.bindSuspending(owner.getPresenter().tasks) { items ->
                adapter.set(items)
                binder.view.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }

        /**
         * Both this handler and the secondary one call `removeAttach` with the task they receive,
         * so image and file attachments are deleted the same way.
         */
        class ListPrimaryActionHandler(private val owner: MessengerScreenBase) {
            fun handle(it: UploadAttachTask) {
                owner.getPresenter().removeAttach(it)
            }
        }

        class ListSecondaryActionHandler(private val owner: MessengerScreenBase) {
            fun handle(it: UploadAttachTask) {
                owner.getPresenter().removeAttach(it)
            }
        }
    }

    protected abstract fun getCurrentUserId(): Long

    /**
     * Default list loading: attaches the data source to the view, adapter and scroll listener and
     * reports success. A subclass override that returns false makes `MessageListLoader` skip
     * action and event collection and the swipe gesture.
     */
    protected open suspend fun loadSourceItems(
        source: MessagesDataSource,
        view: RecyclerView,
        adapter: ItemAdapter<ItemDelegate<*>>,
        listener: ScrollPositionListener
    ): Boolean {
        source.attach(view, adapter, scrollPositionListener = listener)
        return true
    }

    /**
     * Shows a preview above the input while the presenter holds a pending message task. The
     * preview gets a reply icon for `ReplyMessage`, an edit icon for `EditMessage`, and no icon
     * for anything else.
     */
    class ReplyPreviewBinding(private val owner: MessengerScreenBase) {
        fun bind(binder: CoroutineViewBinder<ViewGroup>) {
            val replyIcon = binder.view.findViewById<ImageView>(R.id.messageIcon)
            val replyTitle = binder.view.findViewById<TextView>(R.id.messageTitle)
            val replySubtitle = binder.view.findViewById<TextView>(R.id.messageSubtitle)
            binder.view.findViewById<View>(R.id.button).setOnClickListener { onActionClick(it) }
            binder.bindSuspending(owner.getPresenter().messageTask) { messageTask ->
                binder.view.visibility = if (messageTask != null) View.VISIBLE else View.GONE
                // Resource id 0 is the fallback for other task types; `setImageResource(0)` leaves
                // the icon empty.
                val iconRes = when (messageTask) {
                    is ReplyMessage -> R.drawable.ic_reply
                    is EditMessage -> R.drawable.ic_edit
                    else -> 0
                }
                replyIcon.setImageResource(iconRes)
                replySubtitle.text = messageTask?.subtitle
                // The same tag is used to cancel and to start the title collection, so clearing
                // the pending task stops title updates for the preview that is being hidden.
                if (messageTask == null) {
                    binder.scope.cancelTagged("attachedMessageTitle")
                } else {
                    messageTask.title.collectTagged(
                        "attachedMessageTitle",
                        binder.scope,
                        collector = TextViewCollector(replyTitle)
                    )
                }
            }
        }

        /**
         * The preview's button clears the composer through the presenter, and that in turn changes
         * `messageTask`.
         */
        private fun onActionClick(view: View) {
            owner.getPresenter().clearComposer()
        }
    }

    class MessengerListBinding(
        private val owner: MessengerScreenBase,
        private val resources: BaseScreen.BinderScope,
        private val inputBinder: CoroutineViewBinder<MessageInputView>
    ) {
        /**
         * The drawing-order callback receives the child count and the draw step. With 5 children,
         * step 0 returns 4 and step 4 returns 0, so the last child is drawn first.
         */
        fun bind(binder: CoroutineViewBinder<RecyclerView>) {
            // Draw children in reverse order
            binder.view.setChildDrawingOrderCallback { index1: Int, index2: Int ->
                index1 - index2 - 1
            }
            // One listener instance is shared by the data source, the data observer, the action
            // collector and the subclass hook.
            val listener = ScrollPositionListener(binder.view)
            val view = binder.view
            val layoutManager = ScrollLinearLayoutManager(binder.view.context)
            view.itemAnimator = null
            view.layoutManager = layoutManager
            view.addItemDecoration(
                ListItemDecoration(
                    view.context,
                    resolveColor(UiR.attr.dividerColor, view.context)
                )
            )
            // Each event hook turns a row interaction into a call on one small handler class
            // below. The handlers hold `owner`, and some also hold the binder scope or the binder.
            val adapter = ItemAdapter<ItemDelegate<*>>()
            adapter.addEventHooks(
                listOf(
                    MessageItem.createDelegate(TapHandler(owner)::onTap, TaskRetryHandler(owner)::retryTask),
                    FileMessageItem.createCancelHelper(TaskCancelHandler(owner)::cancelTask),
                    ReactionsItem.create(
                        CodeActionHandler(owner)::onCodeAction,
                        RecordingProgressHandler(owner)::onRecordingProgress
                    ),
                    MessageTextItem.createLinkMover(TextSubmitHandler(owner)::onTextSubmit),
                    MediaItem.createDelegate(MediaItemActionsHandler(owner, resources)::onItemAction),
                    MediaGroupItem.clickDelegate(MediaGroupItemActionsHandler(owner, resources)::onItemAction),
                    DocumentItem.create(UriOpenHandler(binder)::openUri)
                )
            )
            adapter.onClickListener = (ItemClickAdapterHandler(owner, resources)::onItemClick)
            adapter.onLongClickListener = (ItemLongClickHandler(owner)::onLongClick)
            // Auto-scrolls only when up to 10 items are inserted at position 0; see
            // `ScrollToBottomListener`.
            adapter.registerAdapterDataObserver(ScrollToBottomListener(10, binder.view, listener, binder))
            owner.configureListAdapter(listener)
            view.adapter = adapter
            // Loading runs in the binder's scope, so it stops with that scope; the adapter is
            // already attached at this point.
            binder.scope.launch {
                MessageListLoader(owner, binder, adapter, listener, inputBinder).run()
            }
        }

        class MessageListLoader(
            private val owner: MessengerScreenBase,
            private val binder: CoroutineViewBinder<RecyclerView>,
            private val adapter: ItemAdapter<ItemDelegate<*>>,
            private val listener: ScrollPositionListener,
            private val inputBinder: CoroutineViewBinder<MessageInputView>
        ) {
            /**
             * Order matters. The source must be awaited and attached before its actions are
             * collected, and the swipe helper is attached only once loading reports success.
             */
            suspend fun run() {
                val source = owner.getMessagesFlow().await()
                if (owner.loadSourceItems(source, binder.view, adapter, listener)) {
                    source.actions.collectTagged(
                        "dataSourceActions",
                        binder.scope,
                        collector = DataSourceActionCollector(binder, listener)
                    )
                    EventBus.events.collectTagged(
                        "dataSourceEvents",
                        binder.scope,
                        collector = DataSourceEventCollector(source)
                    )
                    val context = binder.view.context
                    val icon = getTintedDrawable(R.drawable.ic_arrow_right, context, R.color.swipe_icon)
                    val userMessageFilter = UserMessageFilter(owner)
                    val replyInput = ReplyInputHandler(owner, inputBinder)
                    // The swipe callback gets the tinted arrow icon, a filter that admits only
                    // user messages, and a handler that stages the swiped row's task as a reply.
                    ItemTouchHelper(
                        ItemTouchCallback(
                            icon,
                            userMessageFilter::filter,
                            replyInput::handleInputAction
                        )
                    ).attachToRecyclerView(binder.view)
                }
            }
        }

        class DataSourceActionCollector(
            private val binder: CoroutineViewBinder<RecyclerView>,
            private val listener: ScrollPositionListener
        ) : FlowCollector<ScreenAction> {
            /**
             * Handles two action types and ignores all others.
             */
            override suspend fun emit(action: ScreenAction) {
                if (action is ScrollToPositionRequest) {
                    // Scroll requests are applied to this list view.
                    action.attachTo(binder.view)
                } else if (action is DefinitionsMarker) {
                    binder.view.visibility = View.VISIBLE
                    // Scrolls up one pixel and back down, which leaves the net offset unchanged.
                    binder.view.scrollBy(0, -1)
                    binder.view.scrollBy(0, 1)
                    listener.dispatchInitialScroll(binder.view)
                }
            }
        }

        /**
         * Listens on the app-wide event bus. A `ScrollToMessageEvent` makes the source jump to
         * that message id; other events are ignored.
         */
        class DataSourceEventCollector(private val source: MessagesDataSource) : FlowCollector<Event> {
            override suspend fun emit(event: Event) {
                if (event is ScrollToMessageEvent) {
                    source.jumpToMessage(event.messageId)
                }
            }
        }

        class UserMessageFilter(private val owner: MessengerScreenBase) {
            internal fun filter(it: ChatRowItem): Boolean = owner.isUserMessage(it)
        }

        class ReplyInputHandler(
            private val owner: MessengerScreenBase,
            private val inputBinder: CoroutineViewBinder<MessageInputView>
        ) {
            /**
             * Stages the row's task in the presenter, then focuses the input view with the cursor
             * placed at the end.
             */
            internal fun handleInputAction(it: ChatRowItem) {
                owner.getPresenter().setPendingTask(it.task)
                inputBinder.view.focusInputAtEnd()
            }
        }

        class ItemClickAdapterHandler(
            private val owner: MessengerScreenBase,
            private val resources: BaseScreen.BinderScope
        ) {
            /**
             * Always returns true, so every click is reported as consumed, even for rows that
             * trigger nothing.
             */
            fun onItemClick(
                view: View?,
                adapter: IAdapter<ItemDelegate<*>>,
                item: ItemDelegate<*>,
                position: Int
            ): Boolean {
                // Reply rows are checked first. A click on one jumps the list to the message given
                // by its `parentId`.
                if (item is MessageReplyItem) {
                    owner.viewScope.launch { ItemOpenCoroutine(owner, item).run() }
                } else if (item is ChatRowItem) {
                    val kind = item.task.message.kind
                    // Rows whose kind is neither a message nor an event do nothing when clicked.
                    if (kind.isMessage() || kind.isEvent()) {
                        owner.viewScope.launch { MessageActionsCoroutine(owner, resources, item, adapter).run() }
                    }
                }
                return true
            }

            class ItemOpenCoroutine(
                private val owner: MessengerScreenBase,
                private val item: MessageReplyItem
            ) {
                suspend fun run() {
                    val source = owner.getMessagesFlow().await()
                    source.jumpToMessage(item.parentMessageTask.parentId)
                }
            }

            class MessageActionsCoroutine internal constructor(
                private val owner: MessengerScreenBase,
                private val resources: BaseScreen.BinderScope,
                private val item: ChatRowItem,
                private val adapter: IAdapter<ItemDelegate<*>>
            ) {
                /**
                 * The index passed here comes from `findGroupIndex`, so zero-flag rows borrow
                 * flags from a sibling row of the same task.
                 */
                suspend fun run() {
                    owner.showMessageActions(
                        resources.context,
                        item.task,
                        owner.findGroupIndex(adapter, item)
                    )
                }
            }
        }

        class ItemLongClickHandler(private val owner: MessengerScreenBase) {
            fun onLongClick(
                view: View,
                adapter: IAdapter<ItemDelegate<*>>,
                item: ItemDelegate<*>,
                position: Int
            ): Boolean {
                if (item is ChatRowItem) {
                    owner.viewScope.launch { MessageMenuCoroutine(item, owner, view).run() }
                }
                return true
            }

            class MessageMenuCoroutine internal constructor(
                private val item: ChatRowItem,
                private val owner: MessengerScreenBase,
                private val view: View
            ) {
                suspend fun run() {
                    // The menu differs by whether the message's `userId` matches the current user,
                    // and the same flag is passed on to the dialog.
                    val isSelf = item.task.message.userId == owner.getCurrentUserId()
                    val actions = owner.getMessageService().getMenu(item.task.message, isSelf)
                    // An empty action list shows no dialog at all.
                    if (actions.isNotEmpty()) {
                        val context = view.context
                        MessageMenuDialog(
                            context,
                            actions,
                            isSelf
                        ).show()
                    }
                }
            }
        }

        class TapHandler(private val owner: MessengerScreenBase) {
            /**
             * Passes the three ids unchanged into a `TripleLongParcel` and navigates with the root
             * router.
             */
            fun onTap(a: Long, b: Long, c: Long) {
                owner.navigateTo(TripleLongParcel(a, b, c), owner.rootRouter)
            }
        }

        class TaskRetryHandler(private val owner: MessengerScreenBase) {
            fun retryTask(messageTask: MessageTask, upload: UploadAttachTask) {
                owner.getPresenter().retryMessage(messageTask.uuid)
            }
        }

        class TaskCancelHandler(private val owner: MessengerScreenBase) {
            fun cancelTask(messageTask: MessageTask, upload: UploadAttachTask) {
                owner.getPresenter().cancelMessage(messageTask.uuid)
            }
        }

        class CodeActionHandler(private val owner: MessengerScreenBase) {
            fun onCodeAction(code: String, remove: Boolean, item: Message) {
                owner.viewScope.launch { CodeActionCoroutine(owner, remove, item, code).run() }
            }

            class CodeActionCoroutine(
                private val owner: MessengerScreenBase,
                private val remove: Boolean,
                private val item: Message,
                private val code: String
            ) {
                /**
                 * `remove` selects which service call runs, and whichever action comes back is
                 * handed to `onAction`.
                 */
                suspend fun run() {
                    val action = if (!remove) {
                        owner.getMessageService().addReaction(item, code)
                    } else {
                        owner.getMessageService().removeReaction(item, code)
                    }
                    owner.onAction(action)
                }
            }
        }

        class RecordingProgressHandler(private val owner: MessengerScreenBase) {
            fun onRecordingProgress(l: Long, l1: Long) {
                // Both ids must be positive: the thread's chat (l) opens as that thread (l1).
                if (l1 > 0 && l > 0) {
                    owner.navigateTo(EntityLink(l, l1), owner.rootRouter)
                }
            }
        }

        class ScrollToBottomListener(
            private val threshold: Int,
            private val view: RecyclerView,
            private val listener: ScrollPositionListener,
            private val binder: CoroutineViewBinder<RecyclerView>
        ) : RecyclerView.AdapterDataObserver() {
            /**
             * Auto-scrolls only when all of the following hold: the insertion starts at position
             * 0, it has at most `threshold` items, the list is idle, and position 0 is already the
             * first visible item. With threshold 10, inserting 3 items at 0 while position 0 is
             * visible scrolls. Inserting 15 items, or inserting while the user is scrolling,
             * leaves the position alone.
             */
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                if (positionStart == 0 && itemCount <= threshold &&
                    view.scrollState == RecyclerView.SCROLL_STATE_IDLE
                ) {
                    // If the layout manager is not a `LinearLayoutManager`, the cast yields null
                    // and nothing happens.
                    val layoutManager = view.layoutManager as? LinearLayoutManager
                    if (layoutManager != null && layoutManager.findFirstVisibleItemPosition() == 0) {
                        view.scrollToPosition(0)
                        listener.dispatchInitialScroll(binder.view)
                    }
                }
            }
        }

        class TextSubmitHandler(private val owner: MessengerScreenBase) {
            fun onTextSubmit(it: String) {
                // Runs in the screen scope instead of the view scope, so the work does not depend
                // on the list view staying bound.
                owner.screenScope.launch { SendTextCoroutine(owner, it).run() }
            }

            class SendTextCoroutine(
                private val owner: MessengerScreenBase,
                private val text: String
            ) {
                suspend fun run() {
                    // The submitted string goes straight to `fetchMessageById`, and the resulting
                    // action is routed through `onAction`.
                    val action = owner.getMessageService().fetchMessageById(text)
                    owner.onAction(action)
                }
            }
        }

        class MediaItemActionsHandler(
            private val owner: MessengerScreenBase,
            private val resources: BaseScreen.BinderScope
        ) {
            /**
             * Uses the item's own `flags` as the index directly, without the sibling lookup that
             * list clicks do.
             */
            fun onItemAction(item: MediaItem, messageTask: MessageTask) {
                owner.viewScope.launch {
                    owner.showMessageActions(resources.context, messageTask, item.flags)
                }
            }
        }

        class MediaGroupItemActionsHandler(
            private val owner: MessengerScreenBase,
            private val resources: BaseScreen.BinderScope
        ) {
            fun onItemAction(item: MediaGroupItem, messageTask: MessageTask) {
                owner.viewScope.launch {
                    owner.showMessageActions(resources.context, messageTask, item.flags)
                }
            }
        }

        class UriOpenHandler(private val binder: CoroutineViewBinder<RecyclerView>) {
            fun openUri(context: Context, task: DownloadTask) {
                binder.scope.launch { UriOpenCoroutine(task, context).run() }
            }

            class UriOpenCoroutine(
                private val task: DownloadTask,
                private val context: Context
            ) {
                suspend fun run() {
                    // A download that is already running returns at once, so repeated taps do not
                    // start a second download.
                    if (task.isRunning()) {
                        return
                    }
                    // If the result is null or has no uri, nothing is opened.
                    val result = task.download()
                    val uri = result?.uri
                    if (uri != null) {
                        app.ui.links.openUri(uri, context)
                    }
                }
            }
        }
    }

    /**
     * Runs inside the message dialog helper, with `MessageActions` as receiver. The dialog is
     * given the root router, the view scope, the message and the current user id.
     */
    private suspend fun showMessageActions(context: Context, task: MessageTask, index: Int) {
        runWithMessageHook(this@MessengerScreenBase, context, rootRouter, viewScope, task.message, getCurrentUserId()) {
            // `isMessageSelectable` may add actions of its own. When it returns false, the method
            // returns before any actions are loaded into the menu.
            if (!isMessageSelectable(this, task, index)) {
                return@runWithMessageHook
            }
            // `loadActions` fills the request, so it must run before `request.actions` is read on
            // the next line.
            val request = MessageActionsRequest(task.message.kind, task.eventTask)
            loadActions(request, getKoin())
            // A chosen menu action is sent through `ActionDispatcher` to this screen's `onAction`.
            menu.setActions(request.actions, ActionDispatcher(this@MessengerScreenBase)::onAction)
        }
    }

    protected abstract fun getMessageService(): MessageService

    /**
     * Delegates to `addMessageActions`, passing the same three arguments, and returns its result.
     */
    protected fun isMessageSelectable(
        actions: MessageActions,
        messageTask: MessageTask,
        index: Int
    ): Boolean = addMessageActions(actions, messageTask, index)

    /**
     * Writes each title emitted for the reply or edit preview into the given view.
     */
    class TextViewCollector(private val view: TextView) : FlowCollector<CharSequence> {
        override suspend fun emit(sequence: CharSequence) {
            view.text = sequence
        }
    }

    private fun getTaskManager(): AudioPlayerComponent {
        return taskManager
    }

    override fun onDestroy() {
        // Launching with `NonCancellable` detaches this coroutine from the scope's job, so the
        // unbind can still run after the screen's scopes are cancelled.
        screenScope.launch(NonCancellable) {
            getTaskManager().unbind()
        }
        super.onDestroy()
    }

    /**
     * Handles three action types. Toasts are shown on the screen's view, navigation requests go
     * through the root router, and a close action pops this controller. Any other action is
     * ignored.
     */
    override fun onAction(action: ScreenAction) {
        when (action) {
            is ToastMessage -> action.show(view)
            is NavigationRequest -> navigateTo(action.deeplink, rootRouter)
            is CloseAction -> router.popController(this)
        }
    }

    /**
     * Wraps `onAction` in a plain class so its method reference can be handed to the message menu.
     */
    class ActionDispatcher(private val owner: MessengerScreenBase) {
        fun onAction(it: ScreenAction) {
            owner.onAction(it)
        }
    }
}
