package deals.kanban.stage

import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import binding.onRefresh
import binding.refreshing
import binding.visibility
import co.quateto.core.misc.ChatActionsHost
import co.quateto.core.model.crm.Deal
import app.parcel.EntityLink
import app.parcel.ListState
import app.parcel.LongHandleParcel
import app.deals.list.DealItem
import deals.R
import app.funnel.AmountItem
import app.items3.DecoratedItem
import items.attach
import app.deals.kanban2.DealsKanbanViewModel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import app.ui3.ToastMessage
import app.navigation.NavScreen
import app.navigation.RequestResult
import theme.R as ThemeR
import v9.d_2

internal class DealsScreen(val stageId: Long) : NavScreen(bundleOf("ARG_STAGE_ID" to stageId)), ChatActionsHost {
    companion object {}

    /**
     * Reads the same "ARG_STAGE_ID" key the primary constructor writes, so the two keys must stay
     * equal. A missing key yields 0 from Bundle.getLong.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_STAGE_ID"))

    private val key = DealsKanbanViewModel::class.java.name
    private val namedKey = fr.b(key)

    private val stageRepository by lazy {
        // The callback that calls e() on the cached entry is registered only when no entry exists
        // yet for key, so only the screen that first creates it adds that callback.
        if (null == viewCache.h(key)) {
            l(object : d_2.e_2() {
                override fun k(controller: d_2) {
                    viewCache.h(key)?.e()
                }
            })
        }
        viewCache.f(key, namedKey).g(DealsKanbanViewModel::class, null, null) as DealsKanbanViewModel
    }
    private val funnelRepository by lazy {
        val fragment = viewCache.i().d().g(DealsViewModel::class, null, null) as DealsViewModel
        // Unlike stageRepository, this always registers cancelAll on first access.
        l(object : d_2.e_2() {
            override fun k(controller: d_2) {
                fragment.cancelAll()
            }
        })
        fragment
    }
    private val viewModel by lazy {
        // First access also forces stageRepository, so its cache entry exists before any binding
        // reads state.
        stageRepository.searchFilter.forStage(stageId)
    }

    override fun onAction(action: RequestResult) {
        if (action is ToastMessage) {
            action.show(O())
        }
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.screen_deals) {
        bind(R.id.list) {
            val view = this.view
            val layoutManager = LinearLayoutManager(view.context)
            view.itemAnimator = null
            view.layoutManager = layoutManager
            view.i(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, ThemeR.color.divider))
            val adapter = ih.b_2<DecoratedItem<*>>().apply {
                // Returns true only for AmountItem. Other items fall through with false so other
                // handlers can act.
                H0 { _, _, item, _ ->
                    if (item is AmountItem) {
                        mainScope.launch {
                            // The lookup runs asynchronously. If no funnel matches stageId,
                            // nothing happens.
                            funnelRepository.findFunnel(stageId)?.let { funnel ->
                                navigateTo(LongHandleParcel(funnel.id), M())
                            }
                        }
                        return@H0 true
                    }
                    false
                }
                S(
                    DealItem.eventHooks(
                        { item -> navigateTo(EntityLink(item.deal.id), M()) },
                        { item -> launchDealOpen(view.context, item.deal) }
                    )
                )
                M(
                    object : RecyclerView.j_2() {
                        // Keeps the list at the top when a single item arrives at the first position
                        override fun d(positionStart: Int, itemCount: Int) {
                            // Acts only on an insert at position 0 of at most one item while the
                            // list is idle, so scrolling or bulk loads are left alone.
                            if (0 == positionStart && 1 >= itemCount && RecyclerView.SCROLL_STATE_IDLE == view.scrollState) {
                                val layoutManager = view.layoutManager as? LinearLayoutManager
                                if (null != layoutManager) {
                                    // Acts only when a2() returns 0. Otherwise the current
                                    // position is kept.
                                    if (layoutManager.a2() == 0) {
                                        view.o1(0)
                                    }
                                }
                            }
                        }
                    }
                )
            }
            view.adapter = adapter
            viewModel.attach(view, adapter)

            val loadingState = viewModel.loadingState
            // The list stays visible during REFRESH_LOADING so content remains under the
            // pull-to-refresh indicator. The full progress view shows only for LOADING.
            visibility(
                loadingState.map { it == ListState.LIST || it == ListState.REFRESH_LOADING }
            )
        }
        bind(R.id.progress) {
            visibility(viewModel.loadingState.map { it == ListState.LOADING })
        }
        bind(R.id.empty) {
            visibility(viewModel.loadingState.map { it == ListState.EMPTY })
            // The empty text depends on whether a filter is applied.
            collectFlow(stageRepository.searchFilter.filterApplied()) {
                view.setMessageRes(if (it) R.string.deals_empty_filtered else R.string.deals_empty)
            }
        }
        bind(R.id.refresh) {
            val loadingState = viewModel.loadingState
            refreshing(loadingState.map { ListState.REFRESH_LOADING == it })
            onRefresh {
                stageRepository.searchFilter.refresh()
            }
        }
    }

    private fun launchDealOpen(context: Context, deal: Deal) = actionScope.launch {
        // The chat is derived once. Every action below acts on this snapshot.
        val chat = deal.toChat()
        chatActions(context, actionScope, chat, funnelRepository.selfId(), funnelRepository.findFunnel(chat.dealStageId)) {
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
            leaveChat {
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
