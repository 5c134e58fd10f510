package app.inbox

import app.bridge.BridgeHandler
import cache.CacheFactory
import cache.LongKeyCache
import com.belbero.model.inbox.ExternalMessage
import com.belbero.model.inbox.InboxChannel
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.inbox.Snippet
import inbox.contacts.InboxContactsViewModel
import app.datastore.DataStoreRegistry
import app.inbox.repository.InboxFilterStore
import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose
import app.inbox3.InboxRepository
import app.inbox.requests.RequestsViewModel

/**
 * Inbox module with deeplink handling, bridge, view models, caches and the filter store.
 */
val module = module {
    // deeplink handler
    single<DeeplinkNavigator>(named("inbox")) {
        // The "inbox" qualifier keeps this binding apart from other DeeplinkNavigator bindings of
        // the same type.
        InboxDeeplinkHandler()
    }

    // bridge
    single<BridgeHandler>(named("inbox")) {
        InboxBridge()
    }

    // view model living in its own scope, cleared when the scope closes
    scope(named(RequestsViewModel::class.java.name)) {
        // One instance per scope; onClose cancels it (onCleared, then its jobs) when the scope closes, and the safe call
        // skips it when no instance exists.
        scoped {
            RequestsViewModel()
        } onClose { it?.cancelAll() }
    }

    // view model for the list of inbox contacts, built from (id, list) parameters
    factory { (id: Long, contacts: List<Long>) ->
        InboxContactsViewModel(id, contacts)
    }

    single {
        InboxRepository()
    }

    // caches, one per model type
    single<LongKeyCache<InboxRequest>>(TypeQualifier(InboxRequest::class)) {
        CacheFactory.create(InboxRequest::class, 300L, -1L)
    }

    single<LongKeyCache<InboxContact>>(TypeQualifier(InboxContact::class)) {
        CacheFactory.create(InboxContact::class, 600L, -1L)
    }

    single<LongKeyCache<ExternalMessage>>(TypeQualifier(ExternalMessage::class)) {
        CacheFactory.create(ExternalMessage::class, -1L, -1L)
    }

    single<LongKeyCache<Snippet>>(TypeQualifier(Snippet::class)) {
        CacheFactory.create(Snippet::class, 1800L, -1L)
    }

    single<LongKeyCache<InboxChannel>>(TypeQualifier(InboxChannel::class)) {
        CacheFactory.create(InboxChannel::class, 1800L, -1L)
    }

    // store for the inbox filters
    single {
        // The lambda receives json third but the constructor takes it second; keep that order when
        // editing.
        get<DataStoreRegistry>().getOrCreateStore("filter_inbox") { context, coroutineScope, json ->
            InboxFilterStore(context, json, coroutineScope)
        }
    }
}
