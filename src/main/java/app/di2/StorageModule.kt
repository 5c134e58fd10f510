package app.di2

import app.datastore.DataStoreRegistry
import org.koin.dsl.module
import storage.LocalFileDataStore

val storageModule = module {
    // Each store is a Koin singleton fetched from the registry by name. "id_token_store" matches
    // the name IdTokenStore passes to its base class, so keep the two equal.
    single { get<DataStoreRegistry>().getOrCreateStore("s3_store") { context, scope, json -> S3Store(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("profile_store") { context, scope, json -> ProfileStore(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("id_token_store") { context, scope, json -> IdTokenStore(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("plan_store") { context, scope, json -> PlanStore(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("user_store") { context, scope, json -> UserStore(context, json, scope) } }
    single { get<DataStoreRegistry>().getOrCreateStore("local_file_store") { context, scope, json -> LocalFileDataStore(context, json, scope) } }
}
