package app.company.store

import app.datastore.DataStoreRegistry
import org.koin.dsl.module

val companyStoreModule = module {
    single {
        // Uses the same "company_store" name that CompanyStore passes to AppDataStore.
        get<DataStoreRegistry>().getOrCreateStore(
            key = "company_store",
            block = { context, scope, json -> CompanyStore(context, json, scope) }
        )
    }
}
