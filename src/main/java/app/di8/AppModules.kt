package app.di8

import org.koin.core.module.Module

/**
 * CoreModule resolves NotificationProvider from StorageModule, so both must stay in this list.
 * The modules commented out are not in the build yet (see excluded-sources.txt).
 */
val appModules: List<Module> = listOf(
    ApiModuleHolder.module,
    StorageModule,
    app.main2.appModule,
    app.main2.tasksModule,
    CoreModule,
    viewModelModule,
    calreNexModule,
)
