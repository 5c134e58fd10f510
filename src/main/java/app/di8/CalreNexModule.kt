package app.di8

import calreNex.CalreNexViewModel
import org.koin.dsl.module

/**
 * The CalreNex screen's view model, loaded beside [viewModelModule].
 */
val calreNexModule = module {
    // factory builds a new instance on every lookup, so no state is shared between callers.
    factory { CalreNexViewModel() }
}
