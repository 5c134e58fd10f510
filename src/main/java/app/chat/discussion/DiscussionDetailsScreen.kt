/*
 * Shows a chat's details: a header for the avatar and title, the member list with tag groups, and
 * toolbar actions to archive or leave. The presenter is resolved lazily from Koin and supplies the
 * flows that the views bind to. Results of presenter work come as RequestResult values, from its
 * actions flow or from menu and dialog callbacks, and all of them pass through onAction.
 * createBinder inflates the chat layout and fills the list with the header row first and the
 * members after it.
 */
package app.chat.discussion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.chat.R
import app.chat.chatScope
import app.coroutines.collectIn
import app.coroutines.collectTagged
import app.core.R as CoreR
import app.feed.item.TagGroupItem
import app.feed.item.ViewItem
import app.inputfield.bindError
import app.inputfield.onTextChanged
import app.inputfield.setText
import app.items.AddMembersItem
import app.items2.UserItem
import app.items3.DecoratedItem
import app.items3.attachTo
import app.navigation.NavScreen
import app.navigation.RequestResult
import app.navigation.pushScreen
import app.profile.UserProfileScreen
import app.resources.tintedDrawable
import dialog.ActionSheetDialog
import app.garsator.UserGarsaTorScreen
import app.ui.avatar.bindAvatar
import app.ui.binding.ViewBinder
import app.ui.binding.bindEnabled
import app.ui.binding.bindVisible
import app.ui3.CloseAction
import app.ui3.DeeplinkAction
import app.ui3.ImagePicker
import app.ui3.ToastMessage
import app.ui4.addItem
import app.ui4.bindSubtitle
import app.ui4.bindTitle
import app.ui4.onNavigationClick
import co.quateto.core.misc.ChatActionsHost
import co.quateto.core.misc.DialogHost
import co.quateto.core.misc.ScreenComponent
import co.quateto.core.ui.view.DefocusingFrameLayout
import com.bluelinelabs.conductor.Controller
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import kotlinx.android.synthetic.main.screen_chat_inner.*
import kotlinx.android.synthetic.main.screen_discussion_details_header.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.parameter.parametersOf
import app.navigation.navigate
import co.quateto.core.misc.showUserActions
import co.quateto.core.misc.archiveChat
import co.quateto.core.misc.leaveChat
import co.quateto.core.model.Chat
import com.bluelinelabs.conductor.Router
import kotlinx.coroutines.flow.Flow

/**
 * The chat id is stored in the bundle under "CHAT_ID" so that the bundle constructor can rebuild
 * the screen with the same chat.
 */
class DiscussionDetailsScreen(private val chatId: Long) :
    NavScreen(
        bundle = Bundle().apply {
            putLong("CHAT_ID", chatId)
        }
    ), ChatActionsHost, ScreenComponent, DialogHost {

    // Conductor uses this constructor to recreate the screen, so it reads the same key written
    // above.
    constructor(bundle: Bundle) : this(bundle.getLong("CHAT_ID"))

    // May be null, so the presenter lookup below falls back to the root scope.
    private val scope = chatScope(this, chatId)

    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    private val presenter: DiscussionDetailsPresenter by lazy {
        // The chat id is passed as a parameter to the presenter's definition.
        val parameters: ParametersDefinition = { parametersOf(chatId) }

        // Resolve from the chat scope first, falling back to the root scope
        val instance = scope?.get<DiscussionDetailsPresenter>(DiscussionDetailsPresenter::class, null, parameters)
            ?: getKoin()._scopeRegistry.rootScope
                .get<DiscussionDetailsPresenter>(DiscussionDetailsPresenter::class, null, parameters)

        // This runs inside the lazy initializer, so the listener is registered only once, on first
        // access. The presenter is then destroyed after the controller itself is destroyed.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                instance.onDestroy()
            }
        })

        instance
    }

    // Created lazily. Its results come back through onActivityResult.
    private val imagePicker: ImagePicker by lazy { ImagePicker(this) }

    private val screenScope get() = mainScope

    private val viewScope get() = actionScope

    /** Shows each result of [actions] as it comes. */
    private fun collectActions(actions: Flow<RequestResult>) = handleActions(actions)

    // Navigates on the router passed in. Callers pass rootRouter, not this screen's own router.
    private fun navigate(screen: Controller, router: Router) = router.navigate(screen)

    // Suspends until the user answers. A true result means the archive was confirmed.
    private suspend fun confirmChatArchive(context: Context, chat: Chat) = archiveChat(context, chat)

    private suspend fun confirmChatLeave(context: Context, chat: Chat) = leaveChat(context, chat)

    // Builds the list's header view. Its bindings use viewScope, so they end along with the other
    // view bindings.
    private val viewFactory: (Context) -> View = { context ->

        val view = LayoutInflater.from(context)
            .inflate(R.layout.screen_discussion_details_header, null, false)

        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        with(view) {

            // Null avatars are filtered out, so a null emission leaves the current image in place.
            ViewBinder(avatarView, viewScope)
                .bindAvatar(
                    presenter.avatar
                        .filterNotNull()
                )

            // The photo button shows only while editing is allowed. A tap starts the image picker,
            // and the picked image arrives in onActivityResult.
            ViewBinder(button, viewScope).apply {
                bindVisible(presenter.canEdit)
                this.view.setOnClickListener { imagePicker.pickImage() }
            }

            // The title field is enabled by canEdit. It shows the presenter's title and its
            // validation error, and it sends every edit back through onTitleChanged.
            ViewBinder(inputView, viewScope).apply {
                bindEnabled(presenter.canEdit)
                setText(presenter.title)
                bindError(presenter.titleError)
                onTextChanged { value ->
                    presenter.onTitleChanged(value)
                }
            }
        }

        view
    }

    // Back first clears focus. super.handleBack() runs only when the left side is null, for
    // example when there is no view or the root is another type.
    override fun handleBack(): Boolean {
        return (view as? DefocusingFrameLayout)?.defocus() ?: super.handleBack()
    }

    // Results that are not from the picker give null and are ignored. A picked uri is passed to
    // the presenter, and its result goes to onAction.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        imagePicker.handleResult(requestCode, resultCode, data)?.let { uri ->
            screenScope.launch {
                onAction(presenter.onImagePicked(uri))
            }
        }
    }

    /*
        Action processing
     */

    override fun onAction(action: RequestResult) {
        // This when is not exhaustive. Any other RequestResult type is silently ignored.
        when (action) {
            is ToastMessage -> action.show(view)
            is CloseAction -> router.popController(this)
            is DeeplinkAction -> navigateTo(action.deeplink)
        }
    }

    // Collects the presenter's actions under the tag "actions" in screenScope and forwards each
    // emission to onAction.
    override fun onContextAvailable(context: Context) {
        presenter.actions.collectTagged(
            tag = "actions",
            coroutineScope = screenScope,
            collector = object : FlowCollector<RequestResult> {
                override suspend fun emit(value: RequestResult) {
                    onAction(value)
                }
            }
        )
    }

    private fun showActionsDialog(context: Context, user: User): Job = screenScope.launch {

        // Permissions are fetched before anything is shown. If hasActions is false, no sheet
        // appears.
        val permissions = presenter.getUserActions(user)

        if (permissions.hasActions) {
            showUserActions(context, screenScope, user) {
                if (permissions.canDirectChat) {
                    addDirectChatAction {
                        presenter.openDirectChat(user.id)
                    }
                }
                if (permissions.canManageAdmin) {
                    // The label follows the member's current role: remove_admin for admins,
                    // make_admin otherwise.
                    addAction(if (permissions.isAdmin) R.string.remove_admin else R.string.make_admin) {
                        presenter.toggleAdmin(user.id)
                    }
                }
                if (permissions.canRemove) {
                    addRemoveAction(permissions.hasDeals) { userId ->
                        if (permissions.hasDeals) {
                            // Deals are reassigned before the member is removed, and only when the
                            // member has any.
                            presenter.reassignDeals(userId)
                        }
                        presenter.removeMember(userId)
                    }
                }
            }
        }
    }

    private fun showGroupTagActionsDialog(tag: Tag): Job = screenScope.launch {

        val permissions = presenter.getTagPermissions()
        // Stops if the view is gone before the permissions arrive.
        val context = view?.context ?: return@launch

        val dialog = ActionSheetDialog(context, true) { }
        dialog.setHeader(R.string.tag_actions)
        dialog.addAction(R.drawable.ic_tag_members, R.string.tag_members) {
            // The members screen opens on the root router, outside this screen's own stack.
            rootRouter.pushScreen(UserGarsaTorScreen(tag.id, chatId))
        }
        if (permissions.canRemove) {
            dialog.addAction(R.drawable.ic_remove, R.string.remove_tag) {
                presenter.removeTag(tag.id)
            }
        }
        if (dialog.hasActions()) {
            dialog.show()
        }
    }

    /*
        View binding
     */

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(R.layout.screen_chat_inner) {

        // Loading flag

        presenter.loading
            .collectIn(viewScope) { loading ->
                loadingView.isVisible = loading
                // The list is hidden while loading. Once loading ends, the root background is set
                // to light gray.
                recyclerView.isVisible = !loading
                if (!loading) {
                    view?.let { root ->
                        root.setBackgroundColor(
                            ContextCompat.getColor(root.context, R.color.light_gray)
                        )
                    }
                }
            }

        // Menu & overflow

        ViewBinder(toolbar, viewScope).apply {
            bindTitle(presenter.toolbarTitle)
            bindSubtitle(
                presenter.header
                    .subtitle(false)
            )
            // The toolbar's navigation button goes through the router's back handling.
            onNavigationClick { router.handleBack() }
            bind(presenter.options) { options ->
                this.view.menu.findItem(R.id.archive)?.isVisible = options.permissions.archive
                this.view.menu.findItem(R.id.leave)?.isVisible = options.permissions.leave
            }
        }

        toolbar.menu.addItem(
            id = R.id.archive,
            title = R.string.archive,
            icon = R.drawable.ic_archive.tintedDrawable(context, R.color.icon_tint),
            showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS,
            checkable = false
        ) {
            viewScope.launch {

                // Takes the chat's current value, suspending until one is available.
                val chat = presenter.chat.first()

                // Archives only after the user confirms, then routes the result through onAction.
                if (confirmChatArchive(this@bindLayout.context, chat)) {
                    onAction(presenter.archive())
                }
            }
        }

        toolbar.menu.addItem(
            id = R.id.leave,
            title = R.string.leave,
            icon = R.drawable.ic_leave.tintedDrawable(context, R.color.icon_tint),
            showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS,
            checkable = false
        ) {
            viewScope.launch {

                // Same flow as archive, but using the leave confirmation and presenter.leave().
                val chat = presenter.chat
                    .first()

                if (confirmChatLeave(this@bindLayout.context, chat)) {
                    onAction(presenter.leave())
                }
            }
        }

        // List & data

        recyclerView.apply {
            // Removes item animations on list updates.
            itemAnimator = null
            layoutManager = LinearLayoutManager(context)
            with(DecoratedItem) {
                addItemDecoration(dividerDecoration())
                setDividerColor(
                    ContextCompat.getColor(context, CoreR.color.divider)
                )
            }
            adapter = FastAdapter<DecoratedItem<*>>().apply {

                val itemAdapter = ItemAdapter<DecoratedItem<*>>()
                addAdapter(0, itemAdapter)

                // Returns true for tag group rows to mark the click as handled. Other rows return
                // false.
                onClickListener = { _, _, item, _ ->
                    when (item) {
                        is TagGroupItem -> {
                            showGroupTagActionsDialog(item.groupTag)
                            true
                        }
                        else -> false
                    }
                }

                // The add-members row collects the flow from presenter.addMembers() and shows each
                // result.
                addEventHook(AddMembersItem.clickHook { collectActions(presenter.addMembers()) })
                addEventHook(
                    UserItem.clickHooks(
                        onItemClick = {
                            if (!presenter.isCurrentUser(it.user.id)) {
                                // Tapping your own row does nothing. Any other member opens their
                                // profile on the root router.
                                navigate(UserProfileScreen(it.user.id), rootRouter)
                            }
                        },
                        onItemLongClick = { showActionsDialog(this@bindLayout.context, it.user) }
                    )
                )

                // The header row is added to the ItemAdapter registered at index 0, so it comes
                // first.
                itemAdapter.add(
                    listOf(
                        ViewItem { viewFactory(this@bindLayout.context) }
                            .withDecoration()
                    )
                )

                // Member items are attached through the same FastAdapter.
                presenter.members.attachTo(recyclerView, this, 1)
            }
        }

        // Logged every time the binder is created.
        AnalyticsTracker.track(AnalyticsEvent.CHAT_INFO_OPENED)
    }
}
