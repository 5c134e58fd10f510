/*
 * Declares the Koin bindings for the leads, calls, inbox and email features. These are class-named
 * scopes for three view models, a parameterised email view model, deeplink and bridge handlers
 * under the "leads" qualifier, and two preference-backed filter stores. With createdAtStart false,
 * singles are built lazily on first request.
 */
package app.di7

import android.content.SharedPreferences
import app.bridge.BridgeHandler
import app.calls2.CallsFilterStore
import app.calls2.InboxFilterStore
import app.email.EmailViewModel
import app.email.InboxViewModel
import app.navigation.DeeplinkNavigator
import calls.filter.CallsViewModel
import com.google.gson.Gson
import leads.LeadsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

val appModule: Module = module(createdAtStart = false) {

    // Each scoped view model lives in a scope named after its class and is cleaned up when that scope closes.
    scope(named(LeadsViewModel::class.java.name)) {
        scoped { LeadsViewModel() } onClose { it?.cancelAll() }
    }

    scope(named(CallsViewModel::class.java.name)) {
        scoped { CallsViewModel() } onClose { it?.cancelAll() }
    }

    scope(named(InboxViewModel::class.java.name)) {
        scoped { InboxViewModel() } onClose { it?.cancelAll() }
    }

    // The key is supplied as an injection parameter, so each request yields a view model bound to
    // that email ID.
    viewModel { (messageKey: Long) ->
        EmailViewModel(emailId = messageKey)
    }

    single<DeeplinkNavigator>(named("leads")) { DeeplinkHandler() }

    single<BridgeHandler>(named("leads")) { LeadsBridge() }

    // SharedPreferences and Gson are not declared in this module, so resolving either filter store
    // fails unless another loaded module provides them.
    single {
        CallsFilterStore(preferences = get<SharedPreferences>(), gson = get<Gson>())
    }

    single {
        InboxFilterStore(preferences = get<SharedPreferences>(), gson = get<Gson>())
    }

}
