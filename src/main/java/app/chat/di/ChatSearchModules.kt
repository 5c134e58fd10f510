package app.chat.di

import app.chat.discussion.DiscussionDetailsViewModel
import app.chat.search2.SearchMessageViewModel
import app.navigation.BaseScreen
import app.navigation.DeeplinkNavigator
import app.navigation.TaggedCoroutineHost
import app.navigation.scopeOf
import app.garsator.UserGarsaTorViewModel
import chat.component.ChatComponents
import chat.component.ChatController

val chatSearchModule: dr.a_2 = jr.b_2.b {
    // Arguments are read by position: index 0 must be the discussion id (Long) and index 1 the
    // initial query (String).
    val searchDefinition: hr.a_2.(er.a_2) -> SearchMessageViewModel = { params ->
        SearchMessageViewModel(
            discussionId = params.a<Long>(0, Long::class),
            initialQuery = params.a<String>(1, String::class),
        )
    }
    val bindingsKey = fr.b_2.b(SearchMessageViewModel::class.java.name)
    h(bindingsKey) {
        // b() is the scope qualifier, a() the owning module
        val viewModelDef = ar.a_2(
            b(),
            SearchMessageViewModel::class,
            null,
            searchDefinition,
            ar.d_2.Scoped,
            emptyList()
        )
        val viewModelBindingKey = ar.b_2.a(viewModelDef.c(), null, b())
        val viewModelInstance = br.d_2(viewModelDef)

        a().g(viewModelBindingKey, viewModelInstance)

        // Stops the view model's work when its scope is closed
        jr.a_2.b(Pair(a(), viewModelInstance)) { viewModel: TaggedCoroutineHost? ->
            viewModel?.cancelAll()
        }
    }

    // Both arguments are Long, so swapping company id and user id still type-checks. Callers must
    // pass the company id first.
    val rangeDefinition: hr.a_2.(er.a_2) -> UserGarsaTorViewModel = { params ->
        UserGarsaTorViewModel(
            companyId = params.a<Long>(0, Long::class),
            userId = params.a<Long>(1, Long::class),
        )
    }
    val bindingsKey2 = fr.b_2.b(UserGarsaTorViewModel::class.java.name)
    h(bindingsKey2) {
        val viewModelDef = ar.a_2(
            b(),
            UserGarsaTorViewModel::class,
            null,
            rangeDefinition,
            ar.d_2.Scoped,
            emptyList()
        )
        val viewModelBindingKey = ar.b_2.a(viewModelDef.c(), null, b())
        val viewModelInstance = br.d_2(viewModelDef)

        a().g(viewModelBindingKey, viewModelInstance)

        jr.a_2.b(Pair(a(), viewModelInstance)) { viewModel: TaggedCoroutineHost? ->
            viewModel?.cancelAll()
        }
    }

    val navigatorBindingsName = fr.b_2.b("chat")
    // The arguments are ignored, and every resolution yields the same ChatDeeplinkHandler object.
    val navigatorDefinition: hr.a_2.(er.a_2) -> DeeplinkNavigator = { _ -> ChatDeeplinkHandler }
    val rootScopes = gr.c_2.e
    val navigatorScopeQualifier = rootScopes.a()
    val navigatorDef = ar.a_2(
        navigatorScopeQualifier,
        DeeplinkNavigator::class,
        navigatorBindingsName,
        navigatorDefinition,
        ar.d_2.Singleton,
        emptyList()
    )
    // Unlike the view model bindings, which pass null, this key carries the "chat" name.
    val navigatorBindingKey = ar.b_2.a(navigatorDef.c(), navigatorBindingsName, rootScopes.a())
    val navigatorInstance = br.e_2(navigatorDef)
    g(navigatorBindingKey, navigatorInstance)
    // Modules created at start keep their singletons as eager instances
    if (a()) {
        b().add(navigatorInstance)
    }
    Pair(this, navigatorInstance)

    val detailsDefinition: hr.a_2.(er.a_2) -> DiscussionDetailsViewModel = { params ->
        val companyId = params.a<Long>(0, Long::class)

        val scope = l(ChatComponents.componentKey(companyId))
        val controller = scope.g<ChatController>(ChatController::class, null) {
            er.b_2.b(companyId)
        }

        DiscussionDetailsViewModel(controller)
    }
    val detailsScopeQualifier = rootScopes.a()
    // Factory here, while the search and tag-member view models above are Scoped.
    val detailsDef = ar.a_2(
        detailsScopeQualifier,
        DiscussionDetailsViewModel::class,
        null,
        detailsDefinition,
        ar.d_2.Factory,
        emptyList()
    )
    val detailsBindingKey = ar.b_2.a(detailsDef.c(), null, detailsScopeQualifier)
    val detailsInstance = br.a_2(detailsDef)
    g(detailsBindingKey, detailsInstance)
    Pair(this, detailsInstance)
}

/**
 * The same componentKey is used by the details view model lookup, so the id passed here must match
 * its companyId.
 */
fun BaseScreen.createScope(userId: Long): hr.a_2 {
    return scopeOf(
        screen = this,
        scopeId = ChatComponents.componentKey(userId),
        scopeLogger = ChatComponents.logger,
    )
}

/**
 * For example, user 42 gives "chat:search:42".
 */
fun searchKey(userId: Long): String {
    return "chat:search:$userId"
}
