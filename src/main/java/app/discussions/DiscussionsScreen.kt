/*
 * Shows the chat list as a screen with toolbar search, a settings entry, a floating add button,
 * pull-to-refresh, an empty view and a loading spinner. The binder built in createBinder connects
 * each view to flows from the view model. The list's load state decides which of the list, empty
 * view and progress bar is visible, and a refresh swipe calls reset. A local searchExpanded flag
 * links the search item to the settings item, the add button's animation and the parent's
 * navigation bar. Tapping a chat opens it, and a long press opens quick actions whose results come
 * back through onAction.
 */
package app.discussions

import android.content.Context
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.ItemAdapter
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.chat.create.CreateChatScreen
import app.config.AppFeatures
import app.ui.awaitFirst
import dialog.ActionSheetDialog
import app.discussions.item.DiscussionItem
import co.quateto.gap.R
import app.coroutines.collectIn
import app.items3.DecoratedItem
import app.parcel.EntityLink
import app.parcel.ListState
import app.parcel.MarkerFlagF
import app.main2.BaseMainFragment
import app.navigation.BaseScreen
import app.navigation.RequestResult
import app.navigation.navigate
import app.ui.binding.animatedVisibility
import app.ui.binding.bindOnRefresh
import app.ui.binding.bindRefreshing
import app.ui.binding.visibility
import app.ui.binding.visibleIf
import app.ui4.addIconMenuItem
import app.ui4.addSearchMenuItem
import app.ui.extensions.showEmptySearch
import app.ui3.ToastMessage
import co.quateto.core.misc.ChatActionsHost
import co.quateto.core.model.Chat
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DiscussionsScreen : BaseScreen(), ChatActionsHost {

    // resolved from the root Koin scope and cleared together with the screen
    private val viewModel: DiscussionsViewModel by lazy {
        // Because the property is lazy, this post-destroy listener is only registered once
        // something first reads viewModel, which the binder does while wiring the views.
        val viewModel = getKoin().get<DiscussionsViewModel>()
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.cancelAll()
            }
        })
        viewModel
    }

    /**
     * True while the toolbar search is expanded. It hides the settings item, hides the add button
     * after a delay and hides the parent's navigation bar.
     */
    private val searchExpanded = MutableStateFlow(false)

    private fun showAddOptions(context: Context) {
        // Without channels there is no sheet and chat creation opens directly. Otherwise the sheet
        // offers creating a chat or opening MarkerFlagF.
        if (!AppFeatures.hasChannels()) {
            rootRouter.navigate(CreateChatScreen())
            return
        }

        ActionSheetDialog(context, true) { }.apply {
            setTitleText(R.string.add_options_title)
            addAction(R.drawable.ic_create_chat, R.string.create_chat) {
                rootRouter.navigate(CreateChatScreen())
            }
            addAction(R.drawable.ic_new_chat, R.string.new_chat) {
                navigateTo(
                    MarkerFlagF(),
                    rootRouter
                )
            }
        }.takeIf(ActionSheetDialog::hasActions)?.show()
    }

    private fun showQuickActions(context: Context, chat: Chat) {
        // Each chosen action's RequestResult is passed to onAction, which only reacts to
        // ToastMessage results.
        chatActions(context, actionScope, chat, viewModel.companyId) {
            hideChat {
                onAction(viewModel.leave(chat))
            }
            switchMute {
                onAction(viewModel.switchNotifications(chat))
            }
            switchPin {
                onAction(viewModel.switchPin(chat))
            }
            leave {
                onAction(viewModel.leave(chat))
            }
            archive {
                onAction(viewModel.archive(chat))
            }
        }
    }

    /**
     * Returns true only when the search action view was expanded and collapsing it succeeded. With
     * no view, no search item or a collapsed search, the back press is reported as unhandled.
     */
    override fun handleBack(): Boolean {
        var handled = false

        val toolbar = view?.findViewById<MaterialToolbar>(R.id.toolbar)
        val menu = toolbar?.menu

        val searchItem = menu?.findItem(R.id.menu_search)
        if (searchItem != null && searchItem.isActionViewExpanded) {
            handled = searchItem.collapseActionView()
        }

        return handled
    }

    override fun onAction(action: RequestResult) {
        if (action is ToastMessage) {
            action.show(view)
        }
    }

    override fun createBinder() = bindLayout(R.layout.screen_discussions) {

        bind<MaterialToolbar>(R.id.toolbar) {

            val menu = view.menu
            menu.addSearchMenuItem(
                context = context,
                onNewQuery = viewModel::search,
                onExpand = { searchExpanded.value = true },
                onCollapse = { searchExpanded.value = false },
                text = viewModel.searchQuery
            )

            view.menu.addIconMenuItem(
                context = context,
                itemId = R.id.settings,
                icon = R.drawable.ic_settings,
                visible = true
            ) {
                navigateTo(
                    DiscussionsSettings(),
                    rootRouter
                )
            }

            // settingsState enables or disables the search item.
            collectFlow(viewModel.settingsState) { enabled ->
                view.menu.findItem(R.id.menu_search)?.isEnabled = enabled
            }

            // The settings item is hidden while search is expanded and shown again when search
            // collapses.
            collectFlow(searchExpanded) { expanded ->
                view.menu.findItem(R.id.settings)?.isVisible = expanded.not()
            }
        }

        bind<FloatingActionButton>(R.id.fab) {
            view.setOnClickListener { showAddOptions(it.context) }
            // The add button's visibility follows companyAccess. The second bind of the same view
            // below adds the animated hide and show.
            visibility(viewModel.companyAccess)
        }

        bind<RecyclerView>(R.id.list) {

            val manager = LinearLayoutManager(view.context)
            view.itemAnimator = null
            view.layoutManager = manager
            view.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, R.color.divider))

            val adapter = ItemAdapter<DecoratedItem<*>>().apply {
                // Only DiscussionItem taps navigate and consume the click. Any other item type
                // returns false, so the click is reported as unhandled.
                onClickListener = onClick@ { _, _, item, _ ->
                    if (item is DiscussionItem) {
                        navigateTo(EntityLink(item.chat.id), rootRouter)
                        return@onClick true
                    }
                    return@onClick false
                }

                onLongClickListener = { view, _, item, _ ->
                    showQuickActions(view.context, (item as DiscussionItem).chat)
                    true
                }
            }

            // keep the list at the top when a single item is inserted there while it is idle
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    // For example, one new chat inserted at position 0 while the first visible
                    // position is 0 and the list is idle makes the list scroll to 0, so the new
                    // row shows instead of sitting above the viewport. Inserting two rows, or
                    // inserting while the user scrolls, leaves the position alone.
                    if (positionStart == 0 && itemCount <= 1 && view.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        val layoutManager = view.layoutManager as? LinearLayoutManager
                        if (layoutManager?.findFirstVisibleItemPosition() == 0) {
                            view.scrollToPosition(0)
                        }
                    }
                }
            })

            view.adapter = adapter
            // discussionsState feeds the adapter and provides the loadStateFlow that the bindings
            // below read.
            viewModel.discussionsState.attach(view, adapter)

            // The list stays visible during REFRESH_LOADING, so existing rows remain on screen
            // while the swipe spinner runs.
            visibleIf(viewModel.discussionsState.loadStateFlow) {
                it == ListState.LIST || it == ListState.REFRESH_LOADING
            }
        }

        bind<SwipeRefreshLayout>(R.id.refresh) {
            bindOnRefresh(viewModel::reset)
            // The swipe spinner runs only for REFRESH_LOADING. The first LOADING state uses the
            // separate progress bar instead.
            bindRefreshing(viewModel.discussionsState.loadStateFlow.map { it == ListState.REFRESH_LOADING })
        }

        bind<EmptyView>(R.id.empty) {
            visibleIf(viewModel.discussionsState.loadStateFlow) {
                // ERROR shares the empty view with EMPTY and gets the same icon and texts below,
                // so a failed load looks like an empty list.
                it == ListState.EMPTY || it == ListState.EMPTY_SEARCH || it == ListState.ERROR
            }

            collectFlow(viewModel.discussionsState.loadStateFlow) { state ->
                when (state) {
                    ListState.EMPTY, ListState.ERROR -> {
                        view.setIconRes(R.drawable.ic_empty_discussions)
                            .setTitleRes(R.string.empty_title)
                            .setMessageRes(R.string.empty_message)
                    }
                    ListState.EMPTY_SEARCH -> {
                        view.showEmptySearch()
                    }
                    else -> Unit
                }
            }
        }

        bind<ProgressBar>(R.id.progress) {
            visibleIf(viewModel.discussionsState.loadStateFlow) { it == ListState.LOADING }
        }

        // animate FAB
        bind<FloatingActionButton>(R.id.fab) {
            mainScope.launch {
                // awaitFirst suspends until companyAccess emits. If that first value is false, the
                // animation is never set up for this binding.
                val bound = viewModel.companyAccess.awaitFirst()
                if (bound.not()) return@launch

                val visibility = searchExpanded
                    .onEach {
                        // do not react to the changes of the search state immediately
                        delay(300)
                    }
                    .map { expanded -> expanded.not() }

                animatedVisibility(visibility)
            }
        }

        // Restores the expanded state from the stored query. A non-blank query starts with
        // settings, the add button and the navigation bar hidden, while a null or blank query
        // starts collapsed. Since this is a StateFlow, collectors started earlier also receive
        // this value.
        searchExpanded.value = !viewModel.searchQuery.isNullOrBlank()

        searchExpanded.collectIn(mainScope) { expanded ->
            (parentController as? BaseMainFragment)?.setNavigationVisible(!expanded)
        }

        // Recorded each time this binder block runs.
        AnalyticsTracker.track(AnalyticsEvent.CHATS_OPENED)
    }

}
