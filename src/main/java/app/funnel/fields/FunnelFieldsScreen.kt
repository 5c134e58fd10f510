/*
 * Shows the fields of one funnel, chosen by its id, as a list screen. The view model is built
 * lazily from Koin with that id on first use inside the binder. Its loading flag drives the
 * progress bar and the list, which is shown only while not loading. Its field items replace the
 * list's contents through a diff. Item check events save changes, and link clicks navigate to
 * parsed destinations.
 */
package app.funnel.fields

import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.adapters.ItemAdapter
import app.coroutines.collectIn
import app.deals.list.LinkifyTextItem
import funnel.FunnelIds
import funnel.FunnelLayout
import app.items3.DecoratedItem
import listitems.PropertyItem
import app.navigation.NavScreen
import app.parcel.parse
import adapter.ItemAdapter as CompositeAdapter
import co.quateto.gap.R as Res
import app.ui.binding.visibility
import app.ui4.setNavigationClickListener
import app.ui4.setWithDiffCalculation
import com.bluelinelabs.conductor.Controller
import kotlinx.coroutines.flow.map
import org.koin.core.parameter.parametersOf

class FunnelFieldsScreen(
    private val funnelId: Long,
) : NavScreen(
    bundle = bundleOf(
        "ARG_FUNNEL_ID" to funnelId
    )
) {

    /**
     * Conductor recreates screens through this Bundle constructor, so it must read the same key
     * the primary constructor writes. A missing key gives 0.
     */
    constructor(bundle: Bundle) : this(
        funnelId = bundle.getLong("ARG_FUNNEL_ID")
    )

    /**
     * Filled only by the collector of the view model's field items, and mounted at index 0 of the
     * composite adapter.
     */
    private val fieldItems = ItemAdapter<DecoratedItem<*>>()

    // Resolved from the root scope and cancelled once the screen is destroyed.
    @OptIn(org.koin.core.annotation.KoinInternalApi::class)
    private val repository: FunnelFieldsViewModel by lazy {
        // The funnel id reaches the view model's definition as its parameter.
        getKoin().scopeRegistry.rootScope.get<FunnelFieldsViewModel>(
            FunnelFieldsViewModel::class, null
        ) { parametersOf(funnelId) }.also {
            // Registered on first access of the lazy property, which happens while the binder is
            // built.
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    it.cancelAll()
                }
            })
        }
    }

    override fun createBinder() = createLayoutBinder(FunnelLayout.main) {
        bindView<Toolbar>(FunnelIds.toolbar) {
            setNavigationClickListener {
                router.popController(this@FunnelFieldsScreen)
            }
        }
        bindView<ProgressBar>(FunnelIds.progress) {
            visibility(repository.loading)
        }
        bindView<RecyclerView>(FunnelIds.recycler) {
            // Diff updates then apply without item animations.
            view.itemAnimator = null
            view.layoutManager = LinearLayoutManager(view.context)

            val decoration = DecoratedItem.createItemDecoration()
            view.addItemDecoration(decoration)
            DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, Res.color.divider))

            val adapter = CompositeAdapter<DecoratedItem<*>>()
            adapter.addAdapter(0, fieldItems)

            // Every check event from any property item triggers a full save, with no per-item
            // argument.
            adapter.add(PropertyItem.createCheckEvent(
                onCheck = { repository.saveChanges() }
            ))

            // Links that don't parse to a destination give null and are ignored.
            adapter.add(LinkifyTextItem.createOnLinkClickHook(
                onLinkClick = { link ->
                    link.toUri().parse()?.let { destination ->
                        navigateTo(destination, rootRouter)
                    }
                }
            ))

            view.adapter = adapter

            visibility(repository.loading.map { loading -> !loading })
        }

        // Each emission replaces the field list; the diff limits changes to items that differ.
        repository.fieldItems.collectIn(mainScope) { items ->
            fieldItems.setWithDiffCalculation(items)
        }

        handleActions(repository.events)
    }

    companion object
}
