package app.di3

import app.contacts.ContactsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.ScopeDSL
import org.koin.dsl.onClose

// Scoped definition for view model definition
class ScopedViewModelBinding(private val definition: (Scope, ParametersHolder) -> ContactsViewModel): (ScopeDSL) -> Unit {

    // Registers the view model as scoped and releases it when the scope closes
    override fun invoke(scopeDsl: ScopeDSL) {
        // On scope close Koin hands ScopeCloser the instance, or null if the scope never created
        // one.
        scopeDsl.scoped<ContactsViewModel>(definition = definition) onClose ScopeCloser
    }
}
