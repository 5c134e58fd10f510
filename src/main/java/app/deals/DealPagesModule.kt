package app.deals

import app.deal.details.DealDetailsViewModel
import app.deals.clients.DealClientsViewModel
import app.navigation.DeeplinkNavigator
import app.navigation.NavScreen
import app.navigation.scopeOf
import chat.component.ChatComponents
import chat.component.ChatController
import cursor.CreateDealViewModel
import cursor.CursorBounds
import deals.products.DealProductsViewModel
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * The deal pages the deals tab opens: details, clients, products and the new-deal form, and the
 * navigator of their deeplinks. Loaded beside [dealsModule].
 */
val dealPagesModule = module {
    factory { (id: Long) -> DealClientsViewModel(id) }
    factory { (id: Long) -> DealProductsViewModel(id) }
    factory { (bounds: CursorBounds) -> CreateDealViewModel(bounds) }
    // The "deals" qualifier keeps this navigator apart from other DeeplinkNavigator singletons.
    single<DeeplinkNavigator>(named("deals")) { DealsDeeplinkHandler() }

    // Deal details ViewModel, wired to the chat controller of the deal's scope
    factory { (id: Long) -> DealDetailsViewModel(
        id = id,
        chat = getScope(ChatComponents.componentKey(id)).get<ChatController>(
            parameters = { parametersOf(id, 0L) },
        )
    ) }
}

/**
 * Uses the same key the DealDetailsViewModel factory looks up, so this scope must be open before
 * that ViewModel is requested.
 */
fun NavScreen.openDealScope(id: Long): Scope {
    return scopeOf(this, ChatComponents.componentKey(id), ChatComponents.logger)
}
