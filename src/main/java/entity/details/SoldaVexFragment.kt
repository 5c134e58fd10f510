/*
 * Shows the deals linked to one entity as a list, with an empty message, a progress bar and
 * swipe-to-refresh. The id and entity type are saved as bundle arguments so the Bundle constructor
 * can rebuild the screen, and the view model is created lazily from the same values. The binder
 * uses the ListState of viewModel.deals to decide which child view is visible. Tapping a deal
 * opens that deal's entity on the root router.
 */
package entity.details

import android.os.Bundle
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import adapter.ItemAdapter
import app.deals.list.DealItem
import app.entitydetails.R
import app.items3.DecoratedItem
import com.bluelinelabs.conductor.Controller
import org.koin.core.parameter.parametersOf
import app.navigation.BaseScreen
import app.parcel.EntityLink
import app.parcel.ListState
import app.ui.binding.bindOnRefresh
import app.ui.binding.bindRefreshing
import app.ui.binding.visibleIf
import com.belbero.model.properties.EntityType
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.flow.map

class SoldaVexFragment(
    id: Long,
    private val entityType: EntityType
) : BaseScreen(bundleOf("ARG_ID" to id, "ARG_TYPE" to entityType.name)) {

    // Resolved from the container's root scope; released from a controller lifecycle callback
    private val viewModel: SoldaVexViewModel by lazy {
        val model = getKoin().get<SoldaVexViewModel>(SoldaVexViewModel::class, null) {
            parametersOf(id, entityType)
        }
        // The listener is added only when viewModel is first read, so cancelAll runs on destroy
        // only if the screen actually used the model.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.cancelAll()
            }
        })
        model
    }

    /**
     * Rebuilds the screen from saved arguments: a missing id becomes -1 and a missing type becomes
     * UNKNOWN, while an unrecognised type name makes valueOf throw.
     */
    constructor(bundle: Bundle) : this(
        bundle.getLong("ARG_ID", -1L),
        bundle.getString("ARG_TYPE")?.let(EntityType::valueOf) ?: EntityType.UNKNOWN
    )

    private fun resolveTitleResource(): Int {
        // Only these four types have an empty message; any other type, including the UNKNOWN
        // fallback, throws when the empty view is bound.
        return when (entityType) {
            EntityType.ORGANIZATION -> R.string.entity_deals_empty_organization
            EntityType.CLIENT -> R.string.entity_deals_empty_client
            EntityType.CUSTOMERPRODUCT -> R.string.entity_deals_empty_customer_product
            EntityType.CUSTOMERSERVICE -> R.string.entity_deals_empty_customer_service
            else -> throw IllegalArgumentException()
        }
    }

    override fun createBinder(): ScreenBinder {
        return bindLayout(R.layout.screen_entity_deals) {
            bind<RecyclerView>(R.id.deals_list) {
                view.let { recycler ->
                    val manager = LinearLayoutManager(recycler.getContext())
                    recycler.setItemAnimator(null)
                    recycler.setLayoutManager(manager)
                    recycler.addItemDecoration(DecoratedItem.createItemDecoration())
                    // The divider colour is set on DecoratedItem itself, not on this adapter.
                    DecoratedItem.setDividerColor(ContextCompat.getColor(recycler.getContext(), app.res.R.color.divider))
                    val adapter = ItemAdapter<DecoratedItem<*>>()
                    adapter.addEventHook(DealItem.createClickHook({ item ->
                        navigateTo(EntityLink(item.deal.id), rootRouter)
                    }))
                    recycler.setAdapter(adapter)
                    viewModel.deals.attach(view, adapter)
                    // The list stays visible during REFRESH_LOADING, so existing rows remain on
                    // screen while the swipe spinner from the refresh binding shows.
                    visibleIf(viewModel.deals.state) {
                        it == ListState.LIST || it == ListState.REFRESH_LOADING
                    }
                }
            }
            bind<EmptyView>(R.id.empty_view) {
                visibleIf(viewModel.deals.state) {
                    it == ListState.EMPTY
                }
                val emptyView = view
                val titleRes = resolveTitleResource()
                emptyView.setMessageRes(titleRes)
            }
            bind<ProgressBar>(R.id.progress) {
                // Only LOADING shows the centred progress bar; REFRESH_LOADING uses the swipe
                // spinner instead.
                visibleIf(viewModel.deals.state) {
                    it == ListState.LOADING
                }
            }
            bind<SwipeRefreshLayout>(R.id.swipe_refresh) {
                bindRefreshing(viewModel.deals.state.map {
                    it == ListState.REFRESH_LOADING
                })
                bindOnRefresh {
                    viewModel.deals.stop()
                }
            }
        }
    }

    companion object
}
