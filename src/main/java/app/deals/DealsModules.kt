package app.deals

import app.datastore.DataStoreRegistry
import app.deal.details.DealDetailsViewModel
import app.deals.clients.DealClientsViewModel
import app.deals.kanban.KanbanFilterStore
import app.deals.kanban.KanbanRepository
import app.deals.kanban2.DealsKanbanViewModel
import app.navigation.DeeplinkNavigator
import app.navigation.NavScreen
import app.navigation.scopeOf
import chat.component.ChatComponents
import chat.component.ChatController
import cursor.CreateDealViewModel
import cursor.CursorBounds
import deals.funnels.DealsFunnelsViewModel
import deals.kanban.filter.DealsFilterViewModel
import deals.kanban.stage.DealsViewModel
import deals.products.DealProductsViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.koin.dsl.onClose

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
    factory { (id: Long) -> DealClientsViewModel(id) }
    factory { (id: Long) -> DealProductsViewModel(id) }
    factory { DealsFunnelsViewModel() }
    factory { (bounds: CursorBounds) -> CreateDealViewModel(bounds) }
    // The "deals" qualifier keeps this navigator apart from other DeeplinkNavigator singletons.
    single<DeeplinkNavigator>(named("deals")) { DealsDeeplinkHandler() }

    single { KanbanRepository() }

    // Deal details ViewModel, wired to the chat controller of the deal's scope
    factory { (id: Long) -> DealDetailsViewModel(
        id = id,
        chat = getScope(ChatComponents.componentKey(id)).get<ChatController>(
            parameters = { parametersOf(id) },
        )
    ) }


    // Shared filter store singleton
    single {
        val registry: DataStoreRegistry = get()
        // The filename selects the backing file. Renaming it leaves previously saved Kanban
        // filters unread.
        registry.getOrCreateStore(filename = "filter_kanban") { ctx, scope, json ->
            KanbanFilterStore(
                applicationContext = ctx,
                json = json,
                scope = scope
            )
        }
    }
}

/**
 * Uses the same key the DealDetailsViewModel factory looks up, so this scope must be open before
 * that ViewModel is requested.
 */
fun NavScreen.openDealScope(id: Long): Scope {
    return scopeOf(this, ChatComponents.componentKey(id), ChatComponents.logger)
}
