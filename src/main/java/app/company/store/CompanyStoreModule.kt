package app.company.store

import app.datastore.DataStoreRegistry
import company.screen.CompanyViewModel
import app.navigation.DeeplinkNavigator
import app.repository2.CompanyRepository
import employees.CompanyEmployeesNavigator
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose
import screen.invite.InviteEmployeeViewModel

val companyStoreModule = module {
    single {
        // Uses the same "company_store" name that CompanyStore passes to AppDataStore.
        get<DataStoreRegistry>().getOrCreateStore(
            key = "company_store",
            block = { context, scope, json -> CompanyStore(context, json, scope) }
        )
    }

    // One CompanyViewModel per scope, shared by the company screens that open it; cancelled when
    // the scope closes
    scope(named(CompanyViewModel::class.java.name)) {
        scoped { CompanyViewModel() } onClose { it?.cancelAll() }
    }

    // Invite screen's view model, one per opened screen; the screen cancels it when destroyed
    factory { InviteEmployeeViewModel() }

    // Opens the employee list for the profile's company row
    single<DeeplinkNavigator>(named("company")) { CompanyEmployeesNavigator() }

    // The company's requests (profile, employees, subscription, invites)
    single { CompanyRepository() }
}
