/*
 * Declares Koin bindings for chat search and discussion details. Two named scopes each hold one
 * view model built from positional parameters and cancelled on close. Two named singletons supply
 * DeeplinkNavigator objects. A factory builds the presenter from a ChatController kept in a per-id
 * scope that createScope opens for a screen.
 */
package app.chat.di

import app.chat.discussion.DiscussionDetailsPresenter
import app.chat.search2.SearchMessageViewModel
import app.navigation.BaseScreen
import app.navigation.DeeplinkNavigator
import app.navigation.scopeOf
import app.garsator.UserGarsaTorViewModel
import chat.component.ChatComponents
import chat.component.ChatController
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import org.koin.dsl.onClose

val chatSearchModule: Module = module {
    scope(named(SearchMessageViewModel::class.java.name)) {
        // Parameters are read by position: index 0 must be the chat id as a Long and index 1 the
        // query as a String.
        scoped { params ->
            SearchMessageViewModel(
                chatId = params.get<Long>(0),
                query = params.get<String>(1),
            )
        } onClose { viewModel ->
            // Stops the view model's work when its scope is closed
            viewModel?.cancelAll()
        }
    }

    scope(named(UserGarsaTorViewModel::class.java.name)) {
        // Both positional parameters must be Long values, in the order the constructor takes them.
        scoped { params ->
            UserGarsaTorViewModel(
                params.get<Long>(0),
                params.get<Long>(1),
            )
        } onClose { viewModel ->
            viewModel?.cancelAll()
        }
    }

    single<DeeplinkNavigator>(named("chat")) { ChatDeeplinkHandler }

    // The chat screen's menu links: discussion details and the chat's info
    single<DeeplinkNavigator>(named("chatLinks")) { ChatLinksNavigator }

    factory { params ->
        val companyId = params.get<Long>(0)

        // Uses the same component key that createScope registers, so that scope must already be
        // open for this companyId.
        val scope = getScope(ChatComponents.componentKey(companyId))
        val controller = scope.get<ChatController> { parametersOf(companyId) }

        DiscussionDetailsPresenter(controller)
    }
}

fun BaseScreen.createScope(userId: Long): Scope {
    return scopeOf(
        screen = this,
        scopeId = ChatComponents.componentKey(userId),
        scopeLogger = ChatComponents.logger,
    )
}

/**
 * For example, searchKey(42) returns "chat:search:42".
 */
fun searchKey(userId: Long): String {
    return "chat:search:$userId"
}
