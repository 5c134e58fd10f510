package app.deals

import app.datastore.DataStoreRegistry
import app.deals.kanban.KanbanFilterStore
import app.deals.kanban.KanbanRepository
import app.deals.kanban2.DealsKanbanViewModel
import deals.funnels.DealsFunnelsViewModel
import deals.kanban.filter.DealsFilterViewModel
import deals.kanban.stage.DealsViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The deals tab (kanban, its filter and funnel list). The deal pages it opens (details, clients,
 * products, new deal) are in [dealPagesModule] (DealPagesModule.kt).
 */
val dealsModule = module {
    // Kanban screen ViewModel (scoped)
    scope(named(DealsKanbanViewModel::class.java.name)) {
        // One instance lives per Kanban scope, and closing that scope cancels its work through
        // cancelAll. The instance may be null at close time, hence the safe call.
        scoped { DealsKanbanViewModel() } onClose { it?.cancelAll() }
    }

    factory { DealsViewModel() }

    // Kanban filter ViewModel
    factory { (id: Long) -> DealsFilterViewModel(id) }
    factory { DealsFunnelsViewModel() }

    single { KanbanRepository() }

    // Shared filter store singleton
    single {
        val registry: DataStoreRegistry = get()
        // The filename selects the backing file. Renaming it leaves previously saved Kanban
        // filters unread.
        registry.getOrCreateStore(key = "filter_kanban") { ctx, scope, json ->
            KanbanFilterStore(
                context = ctx,
                json = json,
                scope = scope
            )
        }
    }
}
