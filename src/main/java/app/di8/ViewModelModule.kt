/*
 * Supplies BootstrapViewModel through a factory, so each request builds a new instance.
 */
package app.di8

import app.bootstrap.BootstrapViewModel
import org.koin.dsl.module

val viewModelModule = module {
    factory { BootstrapViewModel() }
}
