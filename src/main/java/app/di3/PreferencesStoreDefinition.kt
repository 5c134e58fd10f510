package app.di3

import android.content.SharedPreferences
import app.organizations.FilterStateRepository
import com.google.gson.Gson
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Definition for the preferences store object
object PreferencesStoreDefinition: (Scope, ParametersHolder) -> FilterStateRepository by ({ scope: Scope, _: ParametersHolder ->
    FilterStateRepository(scope.get<SharedPreferences>(), scope.get<Gson>())
})
