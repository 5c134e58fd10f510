package app.di3

import app.contacts.ContactsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Definition for ViewModel objects
object ScopedViewModelDefinition: (Scope, ParametersHolder) -> ContactsViewModel by ({ _: Scope, _: ParametersHolder ->
    ContactsViewModel()
})
