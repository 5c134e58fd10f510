package app.di8

import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.config.AppSettings
import app.gson.createDefaultGson
import app.notifications.NotificationProvider
import co.quateto.core.misc.CounterProvider
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.misc.TypingProvider
import com.google.gson.Gson
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val StorageModule = module {

    // One Gson instance is shared by every class that injects it.
    single<Gson> {
        createDefaultGson()
    }

    // Built once from the application context. androidContext() throws unless Koin was started
    // with an Android context.
    single<android.content.SharedPreferences> {
        PreferenceManager.getDefaultSharedPreferences(androidContext())
    }
    single { AppSettings(get()) }
    single { CounterProvider() }
    single { NotificationProvider(androidContext(), get()) }
    single { TypingProvider() }
    single { OnlineProvider() }
}
