/*
 * Koin module that applies the threads registrations from ThreadsModuleInit.
 */
package app.threads

import org.koin.core.module.Module
import org.koin.dsl.module

val module: Module = module { ThreadsModuleInit.configureModule(this) }
