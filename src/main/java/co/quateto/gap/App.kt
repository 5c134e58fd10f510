/*
 * Application start-up that first registers every Koin module and then runs the remaining one-time
 * setup in sequence. That setup applies the stored theme, creates notification channels,
 * initializes Glide, registers analytics listeners and installs the Crashlytics tree and avatar
 * font. Koin must be started before anything is resolved from it. For that reason, the injected
 * store and the AppSettings lookup are both used only after startKoin returns.
 */
package co.quateto.gap

import app.analytics.AnalyticsTracker
import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import app.autofill.CrashlyticsTree
import app.autofill.FirebaseAnalyticsTracker
import app.parcel.GlideHolder
import com.belbero.model.AvatarFont
import app.config.AppSettings
import app.notifications.NotificationProvider
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import session.SessionTracker

class App : Application() {
    /**
     * inject is lazy, so the provider is resolved on first access at initNotificationChannels,
     * after Koin has started. Touching it earlier in onCreate would fail because no Koin context
     * exists yet.
     */
    private val store by inject<NotificationProvider>()

    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidContext(this@App)

            // Core and shared module lists come first, followed by the feature modules. Everything
            // is registered in the single modules() call. The lines commented out name modules whose
            // files are not in the build yet (excluded-sources.txt says what each needs); each
            // comes back into the list when its file does.
            val module: List<Module> =
                app.di8.appModules +
                        listOf(
                            app.di3.AppModule.getModule(),
                            app.di11.getAppModule(),
                            app.chat.di.chatSearchModule,
                            app.di.appModule,
                            app.di.routerModule,
                            app.createchannel.CreateChannelModule,
                            app.feed.feedModule,
                            app.inbox.module,
                            app.di7.appModule,
                            app.di.user.userModule,
                            app.di12.viewModelModule,
                            app.deals.dealsModule,
                            app.deals.dealPagesModule,
                            app.user2.userModule,
                            app.di9.module,
                            app.products.productsModule,
                            app.di6.appModule,
                            app.fields.editing.fieldsModule,
                            assigned.assignedModule,
                            app.di10.module,
                            app.funnel2.module,
                            tags.getTagsModule(),
                            app.modules.module,
                            app.datastore.module,
                            app.di2.storageModule,
                            app.datastore.addon.addonsModule,
                            app.company.store.companyStoreModule,
                            properties.store.PropertiesModule,
                            app.threads.module,
                            app.di4.module,
                            selectusers.MODULE,
                            app.player.playerModule,
                            app.autofill.autofillModule,
                            analytics.di.analyticsModule,
                            app.note.screen.noteModule
                        )

            // The three modules() calls register their lists one after another inside the same
            // startKoin block. All definitions are therefore available once the block ends.
            modules(module)
            // The per-chat components (a deal's ChatController) that the deal pages resolve.
            modules(chat.component.ChatComponents.modules)
            modules(messenger.linkifyModules)
        }

        // Koin's get throws if no AppSettings definition was registered by the modules above.
        val appSettings = getKoin().get<AppSettings>()
        val appTheme = appSettings.appTheme
        // A value of -1 leaves the system's default night mode untouched. Any other value is
        // passed straight to AppCompatDelegate.
        if (appTheme != -1) {
            AppCompatDelegate.setDefaultNightMode(appTheme)
        }

        store.initNotificationChannels()

        GlideHolder.initGlide(this)

        // addListener returns a value that the second call chains on, so both the session and
        // Firebase listeners are added.
        AnalyticsTracker.addListener(SessionTracker(this))
                .addListener(FirebaseAnalyticsTracker(this))

        CrashlyticsTree.install()

        AvatarFont.install(this)
    }
}
