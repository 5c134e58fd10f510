/*
 * Registers the threads view model as a factory, giving a new instance per request, and the
 * deeplink handler as a singleton qualified "threads".
 */
package app.threads

import app.navigation.DeeplinkHandler
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object ThreadsModuleInit {

    fun configureModule(module: Module) {
        module.factory<ThreadsViewModel>(definition = ThreadsViewModelDefinition)
        module.single<DeeplinkHandler>(named("threads"), definition = DeeplinkHandlerDefinition())
    }
}
