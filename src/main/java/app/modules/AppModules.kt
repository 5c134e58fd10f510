/*
 * Declares Koin bindings for the organization screens and their deep-link navigator.
 */
package app.modules

import app.analytics.ListType
import app.navigation.NavigatorSubscriber
import app.organization.screen.OrganizationViewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose
import organization.create.OrganizationCreateViewModel

val module = module {
    scope(named(OrganizationViewModel::class.java.name)) {
        // One view model per scope, built from the fid parameter; closing the scope calls
        // cancelAll on it.
        scoped { (fid: Long) ->
            OrganizationViewModel(fid)
        } onClose { scope ->
            scope?.cancelAll()
        }
    }

    // A new instance on every request.
    factory { (direction: ListType, readOnly: Boolean) ->
        OrganizationCreateViewModel(direction, readOnly)
    }

    single<NavigatorSubscriber>(named("organization")) { DeeplinkNavigator() }

}
