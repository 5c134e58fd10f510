/*
 * Koin bindings: the preference and token services are shared singletons, while each AuthService
 * lookup builds a new GoogleLoginAutofill.
 */
package app.autofill

import app.messaging.AuthService
import app.messaging.PreferenceStore
import app.messaging.TokenService
import org.koin.dsl.module

val autofillModule = module {
    single<PreferenceStore> {  FirebaseRemoteConfig() }
    single<TokenService> { FirebasePushProvider() }
    factory<AuthService> { GoogleLoginAutofill() }
}
