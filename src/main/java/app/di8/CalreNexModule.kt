package app.di8

import app.companies.CalreNexRepository
import calreNex.CalreNexViewModel
import org.koin.dsl.module

/**
 * The CalreNex screen's view model and the repository it injects, loaded beside [viewModelModule].
 */
val calreNexModule = module {
    // factory builds a new instance on every lookup, so no state is shared between callers.
    factory { CalreNexViewModel() }
    single { CalreNexRepository() }
}
