/*
 * Koin module with one DataStoreRegistry and a SimpleDataStore taken from it under "simple_store",
 * so the registry tracks that instance.
 */
@file:JvmName("DataStoreModule")

package app.datastore

import org.koin.core.module.Module
import org.koin.dsl.module

val module: Module = module {
    single { DataStoreRegistry() }

    single {
        get<DataStoreRegistry>().getOrCreateStore("simple_store") { context, scope, json ->
            SimpleDataStore(context, json, scope)
        }
    }
}
