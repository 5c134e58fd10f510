package app.di3

import app.navigation.DeeplinkNavigator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Definition for navigation logic
class DeeplinkHandlerDefinition: (Scope, ParametersHolder) -> DeeplinkNavigator by ({ _: Scope, _: ParametersHolder ->
    DeeplinkHandler()
})
