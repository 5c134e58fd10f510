package co.quateto.gap

import app.datastore.addon.AddonsModuleHolder
import app.analytics.AnalyticsTracker
import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import appcomponents.AppComponentsModule
import appdata.AppDataModule
import appfeatures.AppFeaturesModule
import appmodule.AppModule
import appmodules.AppModules
import appservices.AppServicesModules
import appui.AppUiModules
import assigned.AssignedModule
import app.autofill.AutofillModule
import app.autofill.CrashlyticsTree
import app.autofill.FirebaseAnalyticsTracker
import app.chat.di.ChatSearchModules
import app.parcel.GlideHolder
import com.belbero.model.AvatarFont
import app.company.store.CompanyStoreModule
import app.config.AppSettings
import coremodules.CoreModules
import app.createchannel.CreateChannelModule
import data.DataModule
import app.datastore.DataStoreModule
import app.deals.DealsModules
import app.di7.DependencyModules
import domain.DomainModules
import app.feed.FeedModules
import fields.FieldsModules
import files.FilesModule
import app.funnel2.FunnelModule
import app.inbox.InboxModules
import app.notifications.NotificationProvider
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import app.player.PlayerModule
import presentation.PresentationViewModelModule
import app.products.ProductsModule
import properties.store.PropertiesStoreModule
import session.SessionTracker
import settings.SettingsModule
import sharedmodules.SharedModules
import storage.StorageModules
import tags.TagModules
import thread.ThreadModules
import app.user2.UserModule
import app.di.user.UserModuleHolder
import selectusers.UserSelectModule
import viewmodel.ViewModelModule
import work.WorkModule

class App : Application() {
    /**
     * This is resolved lazily on first use, which is after startKoin, so it must not be read
     * earlier in onCreate.
     */
    private val store by inject<NotificationProvider>()

    override fun onCreate() {
        super.onCreate()

        // Koin has to start before any injected or getKoin lookup below. Each of those calls
        // depends on these module definitions.
        startKoin {
            androidContext(this@App)

            // Core and shared module lists come first, followed by the feature modules. Everything
            // is registered in the single modules() call.
            val module =
                CoreModules.getModules() + SharedModules.getModules() +
                        listOf(
                            AppModule.getModule(),
                            WorkModule.getModule(),
                            AppModules.getAppModule(),
                            ChatSearchModules.getChatSearchModule(),
                            AppComponentsModule.getAppModule(),
                            DomainModules.getDomainModule(),
                            CreateChannelModule.getModule(),
                            FeedModules.getModule(),
                            InboxModules.getModule(),
                            DependencyModules.getAppModule(),
                            UserModuleHolder.getModule(),
                            DataModule.getModule(),
                            ViewModelModule.getModule(),
                            DealsModules.getDealsModule(),
                            UserModule.getModule(),
                            AppServicesModules.getModule(),
                            ProductsModule.getModule(),
                            AppUiModules.getAppModule(),
                            FieldsModules.getFieldsModule(),
                            AssignedModule.getModule(),
                            PresentationViewModelModule.getModule(),
                            FunnelModule.getModule(),
                            TagModules.getTagsModule(),
                            AppDataModule.getModule(),
                            DataStoreModule.getModule(),
                            StorageModules.getStorageModule(),
                            AddonsModuleHolder.getModule(),
                            CompanyStoreModule.getModule(),
                            PropertiesStoreModule.getStore(),
                            ThreadModules.getModule(),
                            AppFeaturesModule.getModule(),
                            UserSelectModule.getModule(),
                            FilesModule.getModule(),
                            PlayerModule.getPlayerModule(),
                            AutofillModule.getAutofillModule(),
                            SettingsModule.getModule()
                        )

            modules(module)
        }

        // AppSettings comes straight from the container started just above.
        val appSettings = getKoin().get<AppSettings>()
        val appTheme = appSettings.getAppTheme()
        // For -1 the call is skipped, and the existing default night mode stays in effect.
        if (appTheme != -1) {
            // This is set in Application.onCreate, before any activity exists, so the first screen
            // already uses the stored theme.
            AppCompatDelegate.setDefaultNightMode(appTheme)
        }

        // Notification channels are created on every launch, before anything can post a
        // notification.
        store.initNotificationChannels()

        GlideHolder.initGlide(this)

        // Both trackers are chained onto AnalyticsTracker, and each one receives the events.
        AnalyticsTracker.addListener(SessionTracker(this))
                .addListener(FirebaseAnalyticsTracker(this))

        CrashlyticsTree.install()

        AvatarFont.install(this)
    }
}
