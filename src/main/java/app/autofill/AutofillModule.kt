package app.autofill

import app.messaging.AuthService
import app.messaging.PushProvider
import app.messaging.RemoteConfig
import org.koin.dsl.module

val autofillModule = module {
    single<RemoteConfig> {  FirebaseRemoteConfig() }
    single<PushProvider> { FirebasePushProvider() }
    // factory builds a new instance, with its own lazily created client, per injection.
    factory<AuthService> { GoogleLoginAutofill() }
}
