/*
 * Shows one tab of in-chat message search. It picks the all, files or links result source from a
 * view model shared through a Koin scope keyed by the chat, and binds that source to a list, an
 * empty view and a progress bar whose visibility follows its load state. Tapping a user message
 * posts a scroll request on the selection bus and pops back past the chat search screen. Only a
 * tab that finds the scope missing registers to close it on destroy.
 */
package app.chat.search2

import android.os.Bundle
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.chat.di.ChatSearchModules
import app.chat.search.R
import app.chat2.SharedItemType
import app.chat3.ChatRowItem
import app.events.UserSelectionRequest
import app.items3.DecoratedItem
import app.items3.ListItemDecoration
import app.items3.attach
import app.navigation.BaseScreen
import app.navigation.BaseScreen.ScreenBinder
import app.parcel.ListState
import app.res.ColorIds
import app.task.ScrollToMessageEvent
import app.ui.ContextUtils
import app.ui.binding.visibleIf
import app.ui4.setEmptyState
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.belbero.model.message.MessageKind
import com.belbero.ui.views.EmptyView
import co.quateto.messenger.view.ScrollLinearLayoutManager
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named

class SearchMessageTabScreen(chatId: Long, private val sharedItemType: SharedItemType?) :
    BaseScreen(Bundle().apply {
        putLong("CHAT_ID", chatId)
        putSerializable("SEARCH_FILTER", sharedItemType)
    }) {

    private val searchFilter: SharedItemType? get() = sharedItemType

    // Restores from saved state; a missing filter reads back as null, which selects the
    // all-messages source.
    constructor(bundle: Bundle) : this(bundle.getLong("CHAT_ID"), bundle.getSerializable("SEARCH_FILTER") as? SharedItemType)

    // Resolved lazily, so the scope is looked up or created the first time the binder reads the
    // view model.
    private val viewModel: SearchMessageViewModel by ChatSearchModules.searchKey(chatId).let { scopeId ->
        val qualifier = named(SearchMessageViewModel::class.java.name)
        lazy {
            // the screen that creates the scope also closes it when destroyed
            if (getKoin().getScopeOrNull(scopeId) == null) {
                addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        // The scope is looked up again at destroy time, so one that is already
                        // gone is skipped.
                        getKoin().getScopeOrNull(scopeId)?.close()
                    }
                })
            }
            getKoin().getOrCreateScope(scopeId, qualifier).get<SearchMessageViewModel>()
        }
    }

    // find the chat search screen in the backstack and pop it
    private fun Router.popToChat() {
        // If no ChatSearchScreen is in the backstack, nothing is popped.
        backstack.find { it.controller is ChatSearchScreen }?.controller?.let { popController(it) }
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_search_message_tab) {
        // Null, or any type other than FILES and LINKS, falls through to all messages.
        val source = when (searchFilter) {
            SharedItemType.FILES -> viewModel.filesMessages
            SharedItemType.LINKS -> viewModel.linksMessages
            else -> viewModel.allMessages
        }
        bindView<RecyclerView>(R.id.chatMessages) {
            // Reverses draw order: with 5 children, step 0 paints child 4 and step 4 paints child
            // 0, so earlier rows end up on top of later ones.
            view.setChildDrawingOrderCallback { childCount, i ->
                childCount - i - 1
            }

            val context = view.context
            val layoutManager = ScrollLinearLayoutManager(context)
            view.itemAnimator = null
            view.layoutManager = layoutManager

            view.addItemDecoration(
                ListItemDecoration(
                    context,
                    ContextUtils.getColor(ColorIds.ListDivider, context)
                )
            )

            val adapter = ItemAdapter<DecoratedItem<*>>()
            adapter.setClickHandler { _, _, item, _ ->
                // find task and scroll to it
                if (item is ChatRowItem && item.task.message.kind == MessageKind.USER) {
                    scope.launch {
                        UserSelectionRequest.bus.post(
                            ScrollToMessageEvent(item.task.message.id)
                        )
                        // The event is posted before the pop, and the pop goes through the root
                        // router rather than this tab's own.
                        rootRouter.popToChat()
                    }
                }
                // Every row reports the click as handled, including rows that trigger no action.
                true
            }

            source.attach(view, adapter)

            // scroll to top if needed
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    // Only small prepends count: 10 rows inserted at 0 qualify, while 11 rows, or
                    // any insert at position 3, do not.
                    if (positionStart == 0 && itemCount <= 10) {
                        // While the user is dragging or flinging, the list is left where it is.
                        if (view.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                            return
                        }
                        // The list is pinned to the new top only when it already showed row 0 in
                        // full; a reader scrolled further down keeps their place.
                        if (view.layoutManager is LinearLayoutManager &&
                            (view.layoutManager as LinearLayoutManager)
                                .findFirstCompletelyVisibleItemPosition() == 0) {
                            view.scrollToPosition(0)
                        }
                    }
                }
            })

            view.adapter = adapter

            // The list, empty view and progress bar each match a different ListState, so at most
            // one of them is shown.
            visibleIf(source.loadStateFlow) { it == ListState.LIST }
        }
        bindView<EmptyView>(R.id.emptyView) {
            setEmptyState(view)
            visibleIf(source.loadStateFlow) { it == ListState.EMPTY_SEARCH }
        }
        bindView<ProgressBar>(R.id.progress) {
            visibleIf(source.loadStateFlow) { it == ListState.LOADING }
        }
    }
}
