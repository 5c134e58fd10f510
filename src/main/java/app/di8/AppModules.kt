package app.di8

import org.koin.core.module.Module

/**
 * CoreModule resolves NotificationProvider from StorageModule, so both must stay in this list.
 */
val appModules: List<Module> = listOf(
    ApiModuleHolder.module,
    StorageModule,
    app.main2.appModule,
    CoreModule,
    viewModelModule,
)
