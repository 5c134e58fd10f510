/*
 * Builds the Koin graph: a ContactsViewModel scope that releases its view model on close, a
 * DeeplinkNavigator singleton qualified "contacts", and an unqualified FilterStateRepository
 * singleton.
 */
package app.di3

import app.contacts.ContactsViewModel
import app.navigation.DeeplinkNavigator
import app.organizations.FilterStateRepository
import org.koin.core.module.Module
import org.koin.core.qualifier.named

// Module definitions for DI graph
object ModuleDefinitions: (Module) -> Unit by ({ definition: Module ->

    // Scopes
    definition.scope(named(ContactsViewModel::class.java.name), ScopedViewModelBinding(ScopedViewModelDefinition))

    // Singles
    definition.single<DeeplinkNavigator>(named("contacts"), definition = DeeplinkHandlerDefinition())

    /**
     * Created from the SharedPreferences and Gson that PreferencesStoreDefinition resolves from
     * the scope.
     */
    definition.single<FilterStateRepository>(definition = PreferencesStoreDefinition)
})
