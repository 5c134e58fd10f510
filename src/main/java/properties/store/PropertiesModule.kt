/*
 * Registers the properties store as a Koin singleton, built through DataStoreRegistry under a key
 * equal to the store's file name.
 */
package properties.store

import app.datastore.DataStoreRegistry
import org.koin.dsl.module

val PropertiesModule = module {
    single {
        get<DataStoreRegistry>().getOrCreateStore(
            key = "properties_store",
            block = { context, scope, json ->
                PropertiesDataStore(
                    context = context,
                    json = json,
                    scope = scope,
                )
            },
        )
    }
}
