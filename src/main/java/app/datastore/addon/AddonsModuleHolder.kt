/*
 * Registers a Koin singleton addons store, created through DataStoreRegistry under "addons_store"
 * with the default-active list passed as a parameter.
 */
@file:JvmName("AddonsModuleHolder")

package app.datastore.addon

import app.datastore.DataStoreRegistry
import org.koin.dsl.module

internal val addonsModule = module {
    single { (defaultActive: List<String>) ->
        get<DataStoreRegistry>().getOrCreateStore("addons_store") { context, scope, json ->
            AddonsDataStore(context, json, scope, defaultActive)
        }
    }
}
