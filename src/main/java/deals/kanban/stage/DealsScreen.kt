/*
 * Shows the deals of one kanban stage as a list with pull-to-refresh. The screen gets a shared
 * DealsKanbanViewModel from a Koin scope and takes this stage's list state from its searchFilter.
 * That state's loadingState flow decides whether the list, progress bar, empty view or refresh
 * spinner shows. Tapping an amount row opens the stage's funnel. Deal rows either navigate to the
 * deal or open chat actions, whose results come back through onAction. All three dependencies are
 * lazy, so the first binder access creates them.
 */
package deals.kanban.stage

import android.content.Context
import android.view.View
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.binding.bindOnRefresh
import app.ui.binding.bindRefreshing
import app.ui.binding.visibility
import adapter.ItemAdapter
import com.belbero.ui.views.EmptyView
import com.bluelinelabs.conductor.Controller
import org.koin.core.qualifier.named
import co.quateto.core.misc.ChatActionsHost
import co.quateto.core.model.crm.Deal
import app.parcel.EntityLink
import app.parcel.ListState
import app.parcel.LongHandleParcel
import app.deals.list.DealItem
import deals.R
import app.funnel.AmountItem
import app.items3.DecoratedItem
import app.deals.kanban2.DealsKanbanViewModel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.ui3.ToastMessage
import app.navigation.NavScreen
import app.navigation.RequestResult

/**
 * stageId is also stored in the arguments bundle under ARG_STAGE_ID, so the bundle constructor
 * below can rebuild the screen.
 */
internal class DealsScreen(val stageId: Long) : NavScreen(bundleOf("ARG_STAGE_ID" to stageId)), ChatActionsHost {
    companion object {}

    /**
     * Bundle.getLong returns 0 when the key is absent, so a bundle without ARG_STAGE_ID yields
     * stage 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_STAGE_ID"))

    /**
     * Serves as both the Koin scope id and, through namedKey, the scope qualifier.
     */
    private val key = DealsKanbanViewModel::class.java.name
    private val namedKey = named(key)

    private val stageRepository by lazy {
        // The close listener is added only when no scope exists yet. The screen that creates the
        // scope closes it after destroy, and screens that find it already open reuse it without
        // closing it.
        if (null == getKoin().getScopeOrNull(key)) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(key)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(key, namedKey).get(DealsKanbanViewModel::class, null, null) as DealsKanbanViewModel
    }
    /**
     * Each screen gets its own DealsViewModel, and its pending work is cancelled once the screen
     * is destroyed.
     */
    private val funnelRepository by lazy {
        val fragment = getKoin().get(DealsViewModel::class, null, null) as DealsViewModel
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                fragment.cancelAll()
            }
        })
        fragment
    }
    private val viewModel by lazy {
        stageRepository.searchFilter.getOrCreateStage(stageId)
    }

    /**
     * Only ToastMessage results produce visible feedback; any other RequestResult is dropped.
     */
    override fun onAction(action: RequestResult) {
        if (action is ToastMessage) {
            action.show(view)
        }
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_deals) {
        bind<RecyclerView>(R.id.list) {
            val view = this.view
            val layoutManager = LinearLayoutManager(view.context)
            view.itemAnimator = null
            view.layoutManager = layoutManager
            view.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, R.color.divider))
            val adapter = ItemAdapter<DecoratedItem<*>>().apply {
                // Returning true marks an AmountItem tap as handled. The funnel is looked up
                // asynchronously, and nothing happens if no funnel matches the stage.
                onClickListener = onClick@{ _, _, item, _ ->
                    if (item is AmountItem) {
                        mainScope.launch {
                            funnelRepository.findFunnel(stageId)?.let { funnel ->
                                navigateTo(LongHandleParcel(funnel.id), rootRouter)
                            }
                        }
                        return@onClick true
                    }
                    false
                }
                // The first callback navigates to the deal's entity link. The second opens the
                // chat action menu for the deal.
                addEventHook(
                    DealItem.createClickHook(
                        { item -> navigateTo(EntityLink(item.deal.id), rootRouter) },
                        { item -> launchDealOpen(view.context, item.deal) }
                    )
                )
                registerAdapterDataObserver(
                    object : RecyclerView.AdapterDataObserver() {
                        // Keeps the list at the top when a single item arrives at the first position
                        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                            // For example, a single new deal inserted at position 0 while the list
                            // is idle and row 0 is fully visible scrolls to 0. That keeps the new
                            // row on screen instead of just above it. Inserting three rows, or
                            // inserting during a fling, changes nothing.
                            if (0 == positionStart && 1 >= itemCount && RecyclerView.SCROLL_STATE_IDLE == view.scrollState) {
                                val layoutManager = view.layoutManager as? LinearLayoutManager
                                if (null != layoutManager) {
                                    // Acts only when the first fully shown row is the top
                                    // one. Otherwise the current position is kept.
                                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                                        view.scrollToPosition(0)
                                    }
                                }
                            }
                        }
                    }
                )
            }
            view.adapter = adapter
            // Runs after the adapter is set, so the per-stage state feeds the same adapter the
            // RecyclerView displays.
            viewModel.attach(view, adapter)

            val loadingState = viewModel.loadingState
            // The list stays visible during REFRESH_LOADING, so existing rows remain while the
            // spinner runs.
            visibility(
                loadingState.map { it == ListState.LIST || it == ListState.REFRESH_LOADING }
            )
        }
        bind<View>(R.id.progress) {
            visibility(viewModel.loadingState.map { it == ListState.LOADING })
        }
        bind<EmptyView>(R.id.empty) {
            visibility(viewModel.loadingState.map { it == ListState.EMPTY })
            // When a filter or search is active, the empty view says that nothing matched rather
            // than that the stage has no deals.
            collectFlow(stageRepository.searchFilter.filteredOrSearched) {
                view.setMessageRes(if (it) R.string.deals_empty_filtered else R.string.deals_empty)
            }
        }
        bind<SwipeRefreshLayout>(R.id.refresh) {
            val loadingState = viewModel.loadingState
            bindRefreshing(loadingState.map { ListState.REFRESH_LOADING == it })
            // Reloading goes through searchFilter, and the spinner stops once loadingState leaves
            // REFRESH_LOADING.
            bindOnRefresh {
                stageRepository.searchFilter.reloadAll()
            }
        }
    }

    /**
     * Runs in actionScope and converts the deal to a chat. It also passes the current user id and
     * the funnel for the chat's stage so the menu can build its choices.
     */
    private fun launchDealOpen(context: Context, deal: Deal) = actionScope.launch {
        val chat = deal.toChat()
        chatActions(context, actionScope, chat, funnelRepository.selfId(), funnelRepository.findFunnel(chat.dealStageId)) {
            // Every menu action forwards the repository's result to onAction, so a toast is its
            // only visible outcome.
            switchStage { id, stage ->
                onAction(funnelRepository.editStage(id, stage))
            }
            switchDealState { state ->
                onAction(funnelRepository.editState(chat.id, state))
            }
            switchMute {
                onAction(funnelRepository.switchNotifications(chat))
            }
            switchPin {
                onAction(funnelRepository.switchPin(chat))
            }
            leave {
                onAction(funnelRepository.leave(chat))
            }
            archive {
                onAction(funnelRepository.archive(chat))
            }
            delete {
                onAction(funnelRepository.delete(chat))
            }
        }
    }

}
